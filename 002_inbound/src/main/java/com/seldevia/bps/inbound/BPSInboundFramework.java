package com.seldevia.bps.inbound;

import com.seldevia.bps.inbound.actionHandler.DocbaseInboundActionHandler;
import com.seldevia.bps.inbound.actionHandler.HandlerRegistry;
import com.seldevia.bps.inbound.actionHandler.RepositoryProcessDataHandler;
import com.seldevia.bps.inbound.utils.ConfigFileEncrypter;
import com.seldevia.bps.inbound.webservice.ListWebservices;
import com.seldevia.bps.services.DfLoggerEventListener;
import com.seldevia.bps.services.ServiceEventListenerRegistry;
import com.seldevia.fc.common.DfLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton that owns one DocbaseListenerManager per configured docbase and a timer task that
 * restarts or polls them; the state-changing methods synchronize on this instance.
 */
public class BPSInboundFramework {
	private static BPSInboundFramework instance = new BPSInboundFramework();
	private ArrayList<DocbaseInfo> targetDocbases;
	private Map <String, DocbaseListenerManager> docbaseNameToLsnrMgrMap;
	private Scheduler scheduler;
	private AtomicBoolean started;

	private TimerTask reInitTask;
	private String instanceName;
	private boolean isHAEnabled = false;
	private AtomicBoolean reinitListenerManagerCalled;
	private ServiceEventListenerRegistry serviceEventListenerRegistry;

	public static BPSInboundFramework getInstance() {
		return instance;
	}

	private BPSInboundFramework() {
		targetDocbases = new ArrayList<DocbaseInfo>();
		docbaseNameToLsnrMgrMap = new HashMap<String, DocbaseListenerManager>();
		started = new AtomicBoolean(false);
		scheduler = Scheduler.getInstance();
		reinitListenerManagerCalled = new AtomicBoolean(false);
		serviceEventListenerRegistry = ServiceEventListenerRegistry
				.getInstance();

	}

	/**
	 * The config file is encrypted in place before it is parsed, so the file on disk is rewritten
	 * by this call.
	 */
	public synchronized void initialize(String configFileName) throws Exception {
		checkIfStarted();
		//Encrypt the config file before reading it
		ConfigFileEncrypter.encryptConfigFile(configFileName);
		BPSInboundConfiguration config = BPSInboundConfiguration.getInstance(configFileName);
		// The array overload reads instance name and HA flag from the loaded configuration; the
		// two assignments below set them again from the same config object.
		initialize(config.getDocbasesInfo());
		this.instanceName = config.getInstanceName();
		this.isHAEnabled = config.isHAEnabled();

	}

	/**
	 * Only allowed while stopped. Docbase names must be unique: a later entry with a name already
	 * held, even from an earlier call, is logged and dropped.
	 */
	public synchronized void initialize(DocbaseInfo docbasesInfo[]) {
		checkIfStarted();

		this.instanceName = BPSInboundConfiguration.getInstance().getInstanceName();
		this.isHAEnabled = BPSInboundConfiguration.getInstance().isHAEnabled();

		for (DocbaseInfo docbaseInfo : docbasesInfo) {
			if (! doesDocbaseExists(docbaseInfo)) {
				targetDocbases.add(docbaseInfo);
			} else {
				DfLogger.error(this, "Duplicate entry found for docbase {0}. Ignoring the second entry", new String[]{docbaseInfo.getDocbaseName()}, null);
			}

		}
		HandlerRegistry.getInstance().setActionHandler(new DocbaseInboundActionHandler());		
		HandlerRegistry.getInstance().setProcessDataHandler(new RepositoryProcessDataHandler());
		
		// Each call adds another DfLoggerEventListener, so repeated initialization registers it
		// more than once.
		serviceEventListenerRegistry.addInboundListener(new DfLoggerEventListener());
		serviceEventListenerRegistry.setInputDebugEnabled(DfLogger.isDebugEnabled(this));
	}

	public boolean isStarted() {
		return started.get();
	}

	public String getInstanceName() {
		return instanceName;
	}

	public synchronized void startUp() {
		if (isStarted()) {
			DfLogger.error(this, "BPS Inbound is already running", new String[]{}, null);
			return;
		}

		// A docbase whose manager fails to start gets no map entry here; the timer task retries it
		// on each tick.
		for (DocbaseInfo docbaseInfo : targetDocbases) {
			startUpDocbaseListenerManager(docbaseInfo);
		}

		reInitTask = createReInitLsnrMgrTask();
		int pollingInterval = BPSInboundConfiguration.getInstance().getFrameworkPollingInterval();
		// The polling interval is in seconds; for example 30 gives a first run after 30000 ms and
		// then every 30000 ms. The int product overflows above about 2147483 seconds.
		scheduler.scheduleTask(reInitTask, pollingInterval * 1000, pollingInterval * 1000);
		started.set(true);
	}

	/**
	 * Returns null instead of throwing, so one failing docbase does not stop the others from
	 * starting.
	 */
	private synchronized DocbaseListenerManager startUpDocbaseListenerManager(DocbaseInfo docbaseInfo) {
		try {
			DocbaseListenerManager docbaseLsnrMgr = new DocbaseListenerManager(getInstanceName(), isHAEnabled, docbaseInfo);
			docbaseLsnrMgr.startUp();
			docbaseNameToLsnrMgrMap.put(docbaseInfo.getDocbaseName(), docbaseLsnrMgr);
			return docbaseLsnrMgr;
		} catch (Throwable ex) {
			DfLogger.error(this, "Could not start listener manager for docbase {0}, username {1}", 
							new String[]{docbaseInfo.getDocbaseName(), docbaseInfo.getUserName()}, ex);
			return null;
		}
	}

	public synchronized void shutDown() {
		if (! isStarted()) {
			DfLogger.error(this, "BPS Inbound is not running", new String[]{}, null);
			return;
		}

		// Cancelled first so a tick cannot restart managers while they are being shut down.
		reInitTask.cancel();

		//This will stop all instances of the docbase poller.
		for (String docbaseName : new ArrayList<String>(docbaseNameToLsnrMgrMap.keySet())) {
			try {
				DocbaseListenerManager listenerManager = docbaseNameToLsnrMgrMap.get(docbaseName );
				shutdownListenerManager(listenerManager, docbaseName);
			} catch (Throwable ex) {
				DfLogger.error(this, "Could not shutdownListener listener manager for docbase {0}", 
				                new String[]{docbaseName}, ex);
			}

		}
		docbaseNameToLsnrMgrMap.clear();
		started.set(false);
	}

	private void checkIfStarted(){
		if (isStarted()) {
			throw new IllegalStateException("BPSInboundFramework is already started");
		}
	}
	private boolean doesDocbaseExists(DocbaseInfo docbaseInfo) {
		for (DocbaseInfo docbaseEntry  : targetDocbases) {
			if (docbaseEntry.getDocbaseName().equals(docbaseInfo.getDocbaseName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lists only docbases whose manager is currently in the map, not every configured docbase.
	 */
	public String[] getAllListenerManagers() {
		return docbaseNameToLsnrMgrMap.keySet().toArray(new String[]{});
	}

	public List<ListWebservices.WSDLInfo> getWebServicesInbEndPointInfo() {
		return ListWebservices.getWebservicesEndpointInfo();
	}

	public DocbaseListenerManager getListenerManager(String manager) {
		return docbaseNameToLsnrMgrMap.get(manager);
	}

	public DocbaseInfo getDocbaseInfo(String docbaseName){
		for (DocbaseInfo info  : targetDocbases) {
			if	(info.getDocbaseName().equals(docbaseName))
				return	info;
		}
		return	null;
	}

	/**
	 * If, for some reason, the listener manager goes out of commission, restart the contexts
	 */
	private synchronized void reInitLsnrMgr() {
		// A tick that arrives after shutDown does nothing.
		if (! isStarted()) return;

		//If there are any docbases in targetDocbases for which
		//there is no entry in docbaseLstnrMap, then create one.
		// new listener managers are started at this stage.
		for (DocbaseInfo docbaseInfo: targetDocbases) {
			DocbaseListenerManager docbaseLsnrMgr = docbaseNameToLsnrMgrMap.get(docbaseInfo.getDocbaseName() );
			if (docbaseLsnrMgr == null) {
				startUpDocbaseListenerManager(docbaseInfo);
			}
		}

		// A copy of the keys, since shutting a manager down removes its entry.
		for (String docbaseName : new ArrayList<String>(docbaseNameToLsnrMgrMap.keySet())) {
			try {
				reinitDocbaseListenerManager(docbaseName);
			} catch (Throwable ex) {
				DfLogger.error(this, "Could not reinitialize listener manager for docbase {0}", 
				                new String[]{docbaseName}, ex);
			}

		}
	}

	/**
	 * Polls the listeners of a running listener manager, shutting it down if its
	 * connection test fails; a listener manager that is not running is started.
	 */
private void reinitDocbaseListenerManager(String docbaseName) throws Exception {
	DocbaseListenerManager listenerManager = docbaseNameToLsnrMgrMap.get(docbaseName);
	//Called by the timer task and, in case of HA deployment, by the HA poller callback.
	if (listenerManager.isRunning()) {
		// The listener keys are always removed here; pollListeners or a new start must register
		// them again.
		GlobalListenerKeyStore.getInstance().removeListenerKeys(listenerManager.getAllListeners());
		// A failed connection test removes the manager from the map, so the next tick creates a
		// new one.
		if (! listenerManager.testConnection()) {
			shutdownListenerManager(listenerManager, docbaseName);
		} else {
			listenerManager.pollListeners();
		}
	} else {
		listenerManager.startUp();
	}
}

	private void shutdownListenerManager(DocbaseListenerManager listenerManager, String docbaseName) {
		assert(listenerManager != null);
		GlobalListenerKeyStore.getInstance().removeListenerKeys(listenerManager.getAllListeners());
		listenerManager.shutDown();
		docbaseNameToLsnrMgrMap.remove(docbaseName);
	}

	private TimerTask createReInitLsnrMgrTask() {
		TimerTask task =  new TimerTask() {
			public void run() {
				reInitLsnrMgr();
			}
		};
		return task;
	}

	/**
	 * Called by the HA poller; reinitializes the listener manager of the given
	 * docbase in a background thread unless a reinitialization is already in progress.
	 */
	public synchronized void haPollerCallBackHandler(String docbaseName) {
		// Only one background reinitialization at a time; calls made while one is running are
		// dropped, not queued.
		if (! isStarted()) return;
		
		if(reinitListenerManagerCalled.get()){
			return;
		}
		
		Thread callBackHandler = new Thread(new ReInitListenerManager(docbaseName));
		callBackHandler.start();

	}
	
	class ReInitListenerManager implements Runnable{
		
		private String docbaseName;
		
		ReInitListenerManager(String docbaseName){
			this.docbaseName = docbaseName;
		}
		
		public void run(){
			try{
				// The flag is set inside the new thread, so two callbacks made before it runs can
				// both start a thread.
				reinitListenerManagerCalled.set(true);
				DocbaseListenerManager lsnrMgr = docbaseNameToLsnrMgrMap.get(docbaseName);
				boolean polling = lsnrMgr.isPolling();
				//Wait until the listener manager has finished polling
				while(polling){
					lsnrMgr = docbaseNameToLsnrMgrMap.get(docbaseName);
					polling = lsnrMgr.isPolling();
					Thread.sleep(5000);
				}
				reinitDocbaseListenerManager(docbaseName);
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// Cleared even on failure so later callbacks are not blocked.
				reinitListenerManagerCalled.set(false);
			}
			
		}
	}
}
