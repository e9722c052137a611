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
 *  The class implements BPS "Level 1 Integration" Listener Framework. It
 *  is a Singleton. The consumers of this class need to call the <i>initialize</i>
 *  method to initialize this framework before starting it.
 */
public class BPSInboundFramework {

    /**
     * Instance of <code>BPSInboundFramework</code>
     */
    private static BPSInboundFramework instance = new BPSInboundFramework();

    /**
     * Holds a list of all target docbases identified by a   <code>DocbaseInfo</code>.
     * So basically, this library interacts with multiple docabase identified by
     * their docbase names.
     */
    private ArrayList<DocbaseInfo> targetDocbases;

    /**
     * It holds a mapping between docbase names to docbase listener managers
     * Note that all operations to this map needs to be syncronized
     **/
    private Map<String, DocbaseListenerManager> docbaseNameToLsnrMgrMap;
    
    /**
     * Handle to the global scheudler
     */
    private Scheduler scheduler;
    
    private AtomicBoolean started;

    /**
     * Task to periodically reinitialize the listener manager
     */
    private TimerTask reInitTask;

    private String instanceName;
    
    // Is HA enabled
	private boolean isHAEnabled = false;
	
	private AtomicBoolean reinitListenerManagerCalled;
    
    private ServiceEventListenerRegistry serviceEventListenerRegistry;
    		

	/**
     *  Returns an singleton instance of <code>BPSInboundFramework</code>
     *
     */
    public static BPSInboundFramework getInstance() {
        return instance;
    }

    /**
     * Default and only constructor is private.
     *
     */
    private BPSInboundFramework() {
        targetDocbases = new ArrayList<DocbaseInfo>();
        docbaseNameToLsnrMgrMap = new HashMap<String, DocbaseListenerManager> ();
        started = new AtomicBoolean(false);
        scheduler = Scheduler.getInstance();
        reinitListenerManagerCalled = new AtomicBoolean(false);
        this.serviceEventListenerRegistry = ServiceEventListenerRegistry.getInstance();
    }

    /**
     *  This method needs to be called as the first step to initialize listener
     *  frwamework. It encrypts the config file, then it reads docbases
     *  information from the config file.
     *
     *  @param configFileName  - The config file name to be used.
     *
     * @throws IllegalStateException if BPSInbound is already started
     * @throws Exception if the config file could not be encrypted or read
     */
    public synchronized void initialize(String configFileName)
    throws Exception {
        // check if this method is not called twice
        checkIfStarted();
        // The file is encrypted before it is read, so the configuration built below sees the
        // encrypted form; it is the overload below that fills the docbase list.
        ConfigFileEncrypter.encryptConfigFile(configFileName);
        BPSInboundConfiguration config =
            BPSInboundConfiguration.getInstance(configFileName);
        // The overload reads instance name and HA flag from the configuration singleton; the two
        // lines after set them again from this same config.
        this.initialize(config.getDocbasesInfo());
        instanceName = config.getInstanceName();
        isHAEnabled = config.isHAEnabled();
    }

    /**
     *  This method needs to be called as the first step to initialize listener
     *  frwamework. It adds the given docbases information to this instance
     *  and registers the action handler and the event listener.
     *
     *  @param docbasesInfo  - The docbases information
     *
     * @throws IllegalStateException if BPSInbound is already started
     */
    public synchronized void initialize(DocbaseInfo[] docbasesInfo) {
        // check if this method is not called twice
        checkIfStarted();
        instanceName = BPSInboundConfiguration.getInstance().getInstanceName();
        isHAEnabled = BPSInboundConfiguration.getInstance().isHAEnabled();
        // Entries are matched by docbase name only; the first one wins and later ones with the
        // same name are logged and dropped. Calling initialize again before startUp adds new names
        // to the list already held.
        for (DocbaseInfo docbaseInfo: docbasesInfo) {
            if (!doesDocbaseExists(docbaseInfo)) {
                targetDocbases.add(docbaseInfo);
            } else {
                DfLogger.error(this, "Duplicate entry found for docbase " +
                        "{0}. Ignoring the second entry", new String [] {docbaseInfo.getDocbaseName()}, null);
            }
        }
        // Each call replaces the action handler and adds another logger listener to the registry,
        // so repeated initialization registers duplicate listeners.
        HandlerRegistry.getInstance().setActionHandler(new DocbaseInboundActionHandler());
        HandlerRegistry.getInstance().setProcessDataHandler(new RepositoryProcessDataHandler());
		serviceEventListenerRegistry.addInboundListener(new DfLoggerEventListener());
		serviceEventListenerRegistry.setInputDebugEnabled(DfLogger.isDebugEnabled(this));
    }


    public boolean isStarted() {
        return started.get();
    }

    public String getInstanceName() {
        return instanceName;
    }

    /**
     *  This method is the last step on starting BPS Listener framework.
     *  On calling this method the Listener framework starts listening to
     *  relevant configured events in the repository.
     */
    public synchronized void startUp() {
        if (this.isStarted()) {
            DfLogger.error(this, "BPS Inbound is already running", new String [0], null);
            return;
        }
        // for all the docbases initialzie the listener
        for (DocbaseInfo docbaseInfo : targetDocbases) {
            // A docbase whose manager fails to start is logged and left out of the map; the
            // periodic task retries it later.
            startUpDocbaseListenerManager(docbaseInfo);
        }
        this.reInitTask = createReInitLsnrMgrTask();
        int pollingInterval = BPSInboundConfiguration.getInstance().getFrameworkPollingInterval();
        // The interval is configured in seconds and the scheduler takes milliseconds, so 30 gives
        // a first run after 30000 ms and every 30000 ms after. Large values can overflow int.
        this.scheduler.scheduleTask(this.reInitTask, pollingInterval * 1000, pollingInterval * 1000);
        // Set only after the managers are started and the task is scheduled, so isStarted stays
        // false during startup and reInitLsnrMgr does nothing until then.
        started.set(true);
    }

    private synchronized DocbaseListenerManager startUpDocbaseListenerManager(DocbaseInfo docbaseInfo) {
        try {
            // Returns null on any failure, including Errors, so callers must tolerate a missing
            // map entry.
            DocbaseListenerManager docbaseLsnrMgr = new DocbaseListenerManager(this.getInstanceName(), this.isHAEnabled, docbaseInfo);
            docbaseLsnrMgr.startUp();
            // Put into the map only after startUp succeeds, so the map holds just managers that
            // started at least once.
            docbaseNameToLsnrMgrMap.put(docbaseInfo.getDocbaseName(), docbaseLsnrMgr);
            return docbaseLsnrMgr;
        } catch(Throwable ex) {
            DfLogger.error(this, "Could not start listener manager for docbase {0}, " +
                    "username {1}", new String[] {docbaseInfo.getDocbaseName(), docbaseInfo.getUserName()}, ex);
            return null;
        }
    }

    /**
     *  This method is to stop the Listener framework.
     *
     */
    public synchronized void shutDown() {
        if (!this.isStarted()) {
            DfLogger.error(this, "BPS Inbound is not running", new String [0], null);
            return;
        }
        // stop the periodic task to reinitialize the lsnr mgr
        this.reInitTask.cancel();
        // for all the docbases shutdown the listener; iterate over a copy since entries are removed
        for (String docbaseName : new ArrayList<String>(docbaseNameToLsnrMgrMap.keySet())) {
            try {
                DocbaseListenerManager listenerManager = docbaseNameToLsnrMgrMap.get(docbaseName);
            	shutdownListenerManager(listenerManager, docbaseName);
            } catch(Throwable ex) {
                DfLogger.error(this, "Could not shutdownListener listener manager for docbase {0}",
                        new String [] {docbaseName}, ex);
            }
        }
        // Cleared even if some shutdowns threw, so a failed manager is forgotten rather than
        // retried.
        docbaseNameToLsnrMgrMap.clear();
        started.set(false);
    }

    private void checkIfStarted() {
        if (this.isStarted()) {
            throw new IllegalStateException("BPSInboundFramework is already started");
        }
    }

    /**
     * Linear scan by docbase name; names are compared exactly, so case differences count as
     * different docbases.
     */
    private boolean doesDocbaseExists(DocbaseInfo docbaseInfo) {
        for (DocbaseInfo docbaseEntry : targetDocbases) {
            if (docbaseEntry.getDocbaseName().equals(docbaseInfo.getDocbaseName())) {
                return true;
            }
        }
        return false;
    }

    public synchronized String[] getAllListenerManagers() {
        // Read under the lock, like the map changes made by the other synchronized methods.
        return docbaseNameToLsnrMgrMap.keySet().toArray(new String[0]);
    }
    
    public List<ListWebservices.WSDLInfo> getWebServicesInbEndPointInfo() {
    	return ListWebservices.getWebservicesEndpointInfo();
    }

    public synchronized DocbaseListenerManager getListenerManager(String docbaseName) {
        return docbaseNameToLsnrMgrMap.get(docbaseName);
    }

    public DocbaseInfo getDocbaseInfo(String docbaseName) {
        for (DocbaseInfo info : targetDocbases) {
            if (info.getDocbaseName().equals(docbaseName)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Run by the timer thread; synchronized with startUp and shutDown so it never sees a
     * half-built or half-cleared map.
     */
    private synchronized void reInitLsnrMgr() {
        if (!this.isStarted()) {
            return;
        }
        // Restarts any configured docbase whose manager is missing, either because it never
        // started or was dropped after a failed connection test.
        for (DocbaseInfo docbaseInfo : targetDocbases) {
            DocbaseListenerManager docbaseLsnrMgr = docbaseNameToLsnrMgrMap.get(docbaseInfo.getDocbaseName());
            if (docbaseLsnrMgr == null) {
                startUpDocbaseListenerManager(docbaseInfo);
            }
        }
        // iterate over a copy since a failing manager is removed from the map
        for (String docbaseName : new ArrayList<String>(docbaseNameToLsnrMgrMap.keySet())) {
            try {
            	reinitDocbaseListenerManager(docbaseName);
            } catch(Throwable ex) {
                DfLogger.error(this, "Could not reinitialize listener manager for docbase {0}",
                		new String [] {docbaseName}, ex);
            }
        }
    }

	/**
	 * Expects a manager in the map for this name; a missing one throws NullPointerException.
	 */
	private void reinitDocbaseListenerManager(String docbaseName) throws Exception {
		DocbaseListenerManager listenerManager = docbaseNameToLsnrMgrMap.get(docbaseName);
		if (listenerManager.isRunning()) {
			// Keys are removed before the connection test so the shutdown and poll paths both
			// start from a clean key store for this manager.
			GlobalListenerKeyStore.getInstance().removeListenerKeys(listenerManager.getAllListeners());
		    if (!listenerManager.testConnection()) {
		        // only in case of problem with connection
		        shutdownListenerManager(listenerManager, docbaseName);
		    } else {
		        listenerManager.pollListeners();
		    }
		} else {
		    listenerManager.startUp();
		}
	}

	private void shutdownListenerManager(DocbaseListenerManager listenerManager, 
			String docbaseName) {
		// Only checked when assertions are enabled; otherwise a null manager fails on the next
		// line.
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
	 * Only one background reinitialization at a time: while the flag is set further callbacks are
	 * dropped.
	 */
	public synchronized void haPollerCallBackHandler(String docbaseName) {
		if (! isStarted()) return;
	    if (reinitListenerManagerCalled.get()) {
	        return;
	    }
	    // toggle variable, set under the lock so a second callback is dropped before the thread runs
	    reinitListenerManagerCalled.set(true);
        // Run on a new thread so the caller does not block while the manager finishes polling.
        Thread callBackHandler = new Thread(new ReInitListenerManager(docbaseName));
        callBackHandler.start();
	}
	
	class ReInitListenerManager implements Runnable {
		private String docbaseName;
		ReInitListenerManager(String docbaseName) {
			this.docbaseName = docbaseName;
		}
		public void run() {
			try {
				// Waits in 5 second steps until the manager stops polling, then reinitializes it
				// under the framework lock. A manager that is missing (it failed to start, or was
				// removed meanwhile) is left to the timer task, which starts missing managers.
				DocbaseListenerManager lsnrMgr = getListenerManager(this.docbaseName);
				boolean polling = lsnrMgr != null && lsnrMgr.isPolling();
				while (polling) {
					lsnrMgr = getListenerManager(this.docbaseName);
					polling = lsnrMgr != null && lsnrMgr.isPolling();
					Thread.sleep(5000);				
				}			
				synchronized (BPSInboundFramework.this) {
				    if (isStarted() && docbaseNameToLsnrMgrMap.get(this.docbaseName) != null) {
				        reinitDocbaseListenerManager(this.docbaseName);
				    }
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
			    // toggle variable, cleared even on failure so later callbacks are not blocked
			    reinitListenerManagerCalled.set (false);
			}
		}
	}

}
