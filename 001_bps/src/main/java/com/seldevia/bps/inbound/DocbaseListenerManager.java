/*
 * Runs the receive listeners of one docbase: each poll reads the receive activities from the
 * docbase, groups them by ListenerKey, and compares them with the listeners held in lsnrInfoMap to
 * decide which to restart, start, shut down or leave alone. startUp must come first; it creates
 * the session manager, registers this instance in the HA tables when HA is enabled, schedules an
 * HAPollerTask and makes the first poll. Each later call to pollListeners repeats the comparison.
 * shutDown and forceShutdown wait for each held listener to stop, drop its entry and, under HA,
 * remove this instance from the instance table. The running and polling flags are atomic booleans
 * shared by all of these calls.
 */
package com.seldevia.bps.inbound;

import com.seldevia.bps.ServiceDefinition;
import com.seldevia.bps.inbound.highAvailability.HAPollerTask;
import com.seldevia.bps.utils.DocbaseUtils;
import com.seldevia.bps.utils.ProcessUtils;
import com.seldevia.bps.utils.SetUtils;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <code>DocbaseListenerManager</code> starts and runs the receive listeners for a particular docbase. 
 * It dynamically polls for the receive activities for the given docbase and start listeners accordingly.
 */
public class DocbaseListenerManager {
    private String docbaseName;
    private IDfSessionManager manager;
    /**
     * Listeners held by this manager, keyed by ListenerKey; each entry pairs a listener with the
     * receive activity infos it was initialized with. addListenerEntry and removeListenerEntry
     * keep GlobalListenerKeyStore in step with this map.
     */
    private Map<ListenerKey, ListenerInfo> lsnrInfoMap;
    private String userName;
    private String password;
    private String domain;
    /**
     * Set true at the end of a successful poll and false by forceShutdown; startUp and shutDown
     * check it.
     */
    private AtomicBoolean running;
    /**
     * True while pollListeners is between its entry check and its finally block; a second call in
     * that window returns at once.
     */
    private AtomicBoolean polling;
    private String instanceName;
    /**
     * Created and scheduled only by startUp when HA is enabled; forceShutdown cancels it under the
     * same condition.
     */
    private TimerTask haPollerTask;
    private boolean isHAEnabled;
    private Scheduler scheduler;
	/**
	 * Wait bound passed to each listener's waitForShutdown during forceShutdown.
	 */
	private static final int MAX_WAIT_SECS = 600;

    public boolean isPolling() {
		return polling.get();
	}

	private void setPolling(boolean polling) {
		this.polling.set(polling);
	}

	/**
	 * Registers itself with the ShutdownListenerManager singleton and copies the docbase
	 * credentials; no session manager or docbase connection exists until testConnection or
	 * startUp.
	 */
	public DocbaseListenerManager(String instanceName, boolean isHAEnabled,DocbaseInfo docbaseInfo) {
        ShutdownListenerManager shutdownListenerManager = ShutdownListenerManager.getInstance();
        this.docbaseName = docbaseInfo.getDocbaseName();
        this.userName = docbaseInfo.getUserName();
        this.password = docbaseInfo.getPassword();
        this.domain = docbaseInfo.getDomain();
        this.running = new AtomicBoolean(false);
        this.lsnrInfoMap = new HashMap<ListenerKey, ListenerInfo>();
        this.instanceName = instanceName;
        this.isHAEnabled = isHAEnabled;
        shutdownListenerManager.addListenerManager(this);
        this.scheduler = Scheduler.getInstance();
        this.polling = new AtomicBoolean(false);
    }

    public String getName() {
        // Docbase name and domain joined by " - ", e.g. "docA - corp" for docbase docA in domain
        // corp.
        return this.docbaseName + " - " + this.domain;
    }

    public String getDocbaseName() {
        return this.docbaseName;
    }

    private String getInboundFrameworkInstanceName() {
        return instanceName;
    }

	/**
	 * Creates the session manager on first use, then opens and releases one session; only a
	 * DfException gives false, other exceptions propagate.
	 */
	public boolean testConnection() {
        try {
        	initSessionManager();
			IDfSession session = getSession();
        	if(session != null) manager.release(session);
            return true;
        } catch (DfException e) {
            return false;
        }
    }

    public ListenerKey[] getAllListeners() {
        // Array snapshot of the keys held at the time of the call.
        return lsnrInfoMap.keySet().toArray(new ListenerKey[] {});
    }

    public List<Listener> getAllListenersOfModuleType(String moduleName) {
        List<Listener> listeners = new ArrayList<Listener>();
        for (ListenerKey listenerKey : lsnrInfoMap.keySet()) {
            // Substring match on the module name, so "Mail" also selects a listener whose module
            // name is "MailPoller".
            if (lsnrInfoMap.get(listenerKey).getModuleName().indexOf(moduleName) >= 0) {
                listeners.add(lsnrInfoMap.get(listenerKey).getLsnr());
            }
        }
        return listeners;
    }

    public Listener getListener(ListenerKey listenerKey) {
        ListenerInfo lsnrInfo = lsnrInfoMap.get(listenerKey);
        
        if (null != lsnrInfo) {
            return lsnrInfo.getLsnr();
        } 
		return null;
    }

    /**
     * Synchronized with shutDown and forceShutdown; throws if the manager is already running. The
     * map is cleared so the first poll treats every docbase activity as new.
     */
    public synchronized void startUp() throws Exception {
        if (isRunning()) {
            throw new IllegalStateException("Listener Manager for docbase " + this.docbaseName
                    + " is already running");
        }

        lsnrInfoMap.clear();

        initSessionManager();

        // Under HA the global lock, listener entry, preferred-ready flag and instance name are
        // written in one transaction; the finally aborts it when commitTrans was not reached and
        // always releases the session, so nothing is committed when a step fails and the exception
        // reaches the caller.
        if(isHAEnabled) {
        	IDfSession session = null;
			try {
				session = getSession();
	        	session.beginTrans();
	        	InstanceTableUtils.getGlobalLockInInstanceTable(session);
	        	ListenerTableUtils.addListenerEntryToTableIfNotExists(session);
	        	ListenerTableUtils.setPreferredReady(session,getInboundFrameworkInstanceName(),true);
	        	InstanceTableUtils.updateInstanceNameInTable(session, getInboundFrameworkInstanceName());
	        	session.commitTrans();
			} finally {
		        if (session != null) {
		        	if(session.isTransactionActive()) {
		        		session.abortTrans();
		        	}
		        	manager.release(session);
		        }
			}
        	
        	haPollerTask = new HAPollerTask(manager, getDocbaseName(), getInboundFrameworkInstanceName());
			// HA poll period derived from the framework interval; the scheduler receives it
			// multiplied by 1000 as both delay and period.
			int haPollingInterval = getHAPollingInterval(BPSInboundConfiguration.getInstance().getFrameworkPollingInterval());
			scheduler.scheduleTask(haPollerTask ,(haPollingInterval * 1000), (haPollingInterval * 1000));
        }
 
        // pollListeners catches its own failures, so startUp can return normally with running
        // still false.
        pollListeners();
    }

	public void pollListeners() throws Exception {
		// Returns without doing anything while another poll is in progress.
		if(isPolling())return;
		setPolling(true);
		IDfSession session = null;
		try {
            try{
                session = getSession();
            } catch (Throwable docbaseUnreachable){
                DfLogger.error(this, "BPS Inbound Polling cannot access docbase {0}", new String[] {docbaseName}, docbaseUnreachable);
                forceShutdown();
                return;
            }

            // Listener key to the receive activities that listener should serve, as read from the
            // docbase for this instance; the current map is passed read-only.
            Map<ListenerKey, List<ReceiveActivityInfo>> recvActsInfoMap = ProcessUtils
		            .getAllReceiveActivityInfo(session, getInboundFrameworkInstanceName(),
		                    isHAEnabled, Collections.unmodifiableMap(lsnrInfoMap));

			// Example: held {A,B,C}, fetched {B,C,D}: A is removed, D created, B and C are checked
			// for changes, and those without changes go to the no-op set.
			Set<ListenerKey> lsnrIdsToBeRemoved = SetUtils.subtract(lsnrInfoMap.keySet(), recvActsInfoMap
			        .keySet());
			Set<ListenerKey> lsnrIdsToBeCreated = SetUtils.subtract(recvActsInfoMap.keySet(),
			        lsnrInfoMap.keySet());
			
			Set<ListenerKey> lsnrIDsEligibleForReInit = SetUtils.intersection(recvActsInfoMap.keySet(),
			        lsnrInfoMap.keySet());
			
			Set<ListenerKey> lsnrIDsToBeReinited = getListenerIDsToBeReinited(lsnrIDsEligibleForReInit, recvActsInfoMap);
			
			Set<ListenerKey> lsnrIDsForNOOP = SetUtils.subtract(lsnrIDsEligibleForReInit, lsnrIDsToBeReinited);
			
			//The removed, reinited, created and unchanged keys together must cover
			//both the existing listener keys and the ones fetched from the docbase
			assert SetUtils.add(lsnrInfoMap.keySet(), recvActsInfoMap.keySet()).equals(SetUtils
			        .add(lsnrIdsToBeRemoved, lsnrIDsToBeReinited, lsnrIdsToBeCreated, lsnrIDsForNOOP));
			
			// Changed listeners are restarted first, unchanged but idle ones are started again,
			// vanished ones are shut down, and new ones are created last.
			restartListeners(lsnrIDsToBeReinited,session,recvActsInfoMap);
			startListenersIfIDLE(lsnrIDsForNOOP);
			shutdownListeners(lsnrIdsToBeRemoved,session);			
			startListeners(lsnrIdsToBeCreated,session,recvActsInfoMap);

			// Union of held and fetched keys; getActivityIDs counts only keys still in lsnrInfoMap
			// after the steps above, so keys that failed to start add no activity IDs.
			Set<ListenerKey> allLsnrIDs = SetUtils.add(lsnrInfoMap.keySet(), recvActsInfoMap.keySet());

			// HA Code block starts
			if(isHAEnabled) {
				// Listener rows that the table marks active for this instance but that no held
				// listener covers get their active instance cleared.
				Set<String> activeLsnrIDs = ListenerTableUtils.getAllActiveListeners(session, getInboundFrameworkInstanceName());
				setActiveInstanceToEmpty(session, activeLsnrIDs, getActivityIDs(allLsnrIDs));
			}
			
			// debugIsEnabled returns true unconditionally, so this listing runs on every HA poll.
			if(isHAEnabled && debugIsEnabled()) {
				Set<String> allLsnrIDsFromLsnrTable = ListenerTableUtils.getAllListeners(session);
				Set<String> ineligibleLsnrIDs = SetUtils.subtract(allLsnrIDsFromLsnrTable, getActivityIDs(allLsnrIDs));
				for (String actID: ineligibleLsnrIDs) {
					DfLogger.debug(this, "Activity Id Not processed :{0}", new String[] {actID}, null);
				}
			}
			
			// Reached only when no throwable escaped the steps above; the catch logs and returns,
			// leaving running as it was.
			running.set(true);
		} catch (Throwable t) {
			DfLogger.error(this, "Error in Inbound Polling for docbase {0}",new String[] {docbaseName}, t);
			return;
		}  finally {
        	if(session != null) {
        		manager.release(session);
        	}
			setPolling(false);
		}
	}

    /**
     * Logs a warning and does nothing when not running; otherwise delegates to forceShutdown.
     */
    public synchronized void shutDown() {
        if (!isRunning()) {
            DfLogger.warn(this, "Listener manager for docbase {0} is not running", new String[] {docbaseName},
                    null);
            return;
        }
        forceShutdown();
    }

    /**
     * Also called from pollListeners when the docbase is unreachable, whatever the running flag
     * says.
     */
    private synchronized void forceShutdown() {
		if(isHAEnabled) {
            haPollerTask.cancel();
        }

    	// Copy of the keys, because removeListenerEntry deletes from lsnrInfoMap while this loop
    	// runs.
    	Set<ListenerKey> listenerIds = new HashSet<ListenerKey>(lsnrInfoMap.keySet());
    	for (ListenerKey listenerKey : listenerIds) {
    		
    		ListenerInfo lsnrInfo = lsnrInfoMap.get(listenerKey);
    		Listener listener = lsnrInfo.getLsnr();
			try {
				// An interruption is swallowed and the entry removal is still attempted. Under HA
				// removeListenerEntry can fail and keep the entry, but running is set false
				// regardless.
				listener.waitForShutdown(MAX_WAIT_SECS);
			} catch (InterruptedException ie) {
				//Ignore the InterruptedException
			}

    		removeListenerEntry(listenerKey);
    	}
        running.set(false);
        if(isHAEnabled) {
        	// Runs after every listener has been handled, so the instance row goes last.
        	setInstanceNotRunningInDocbase();
        }		
	}

    /**
     * Reverses the startUp registration in one transaction; any failure is logged as a warning, an
     * open transaction aborted and the session released, so shutdown still completes.
     */
    private void setInstanceNotRunningInDocbase() {
        IDfSession session = null;
        try {
            session = getSession();
            session.beginTrans();
            InstanceTableUtils.getGlobalLockInInstanceTable(session);
            ListenerTableUtils.setPreferredReady(session,getInboundFrameworkInstanceName(),false);
            InstanceTableUtils.deleteInstanceEntryFromTable(session, getInboundFrameworkInstanceName());
            session.commitTrans();
        } catch (Throwable t) {
            DfLogger.warn(this, "Shutdown for HA failed", null, t);
        }finally {
			if (session != null) {
				try {
					if (session.isTransactionActive()) {
						session.abortTrans();
					}
				} catch (DfException ignored) {}
				manager.release(session);
			}
		}
    }

	public boolean isRunning() {
        return running.get();
    }

    private boolean debugIsEnabled() {
        return true;
    }

	private void setActiveInstanceToEmpty(IDfSession session, Set<String> activeLsnrIDs, Set<String> availLsnrIDs) throws Exception {
		// IDs in the active set but absent from availLsnrIDs are cleared one by one; an exception
		// stops the loop and reaches the catch in pollListeners.
		for (String unprocessedListenerID: SetUtils.subtract(activeLsnrIDs, availLsnrIDs)) {
			ListenerTableUtils.setActiveInstanceToEmpty(session, getInboundFrameworkInstanceName(), unprocessedListenerID);
		}
	}

	/**
	 * Flattens the activity IDs of each key that still has an entry; keys without an entry are
	 * skipped.
	 */
	private Set<String> getActivityIDs(Set<ListenerKey> listenerKeys) {
		Set<String> processedlsnrIDs = new HashSet<String>();
    	for (ListenerKey listenerKey : listenerKeys) {
			if(lsnrInfoMap.get(listenerKey) != null) {
				processedlsnrIDs.addAll(lsnrInfoMap.get(listenerKey).getActivityIds());
			}
		}

		return processedlsnrIDs;
	}

    
	private void startListeners(Set<ListenerKey> listenerKeys,IDfSession session,
			Map<ListenerKey, List<ReceiveActivityInfo>> recvActsInfoMap) {
		for (ListenerKey listenerKey : listenerKeys) {
			startListener(session,listenerKey,recvActsInfoMap.get(listenerKey));
		}
	}

	/**
	 * startListener returns early while the key still has an entry, so a listener that did not
	 * reach IDLE in shutdownListener, or whose entry removal failed, is left as it is.
	 */
	private void restartListeners(Set<ListenerKey> listenerKeys,IDfSession session,
			Map<ListenerKey, List<ReceiveActivityInfo>> recvActsInfoMap) {
		for (ListenerKey listenerKey : listenerKeys) {
			shutdownListener(session,listenerKey);
			startListener(session,listenerKey,recvActsInfoMap.get(listenerKey));
		}
	}

	/**
	 * One try spans the whole loop, so a failure on one key leaves the remaining keys unstarted
	 * until the next poll.
	 */
	private void startListenersIfIDLE(Set<ListenerKey> listenerKeys) {
		Listener listener = null;
		try {
			for(ListenerKey listenerKey : listenerKeys) {
				listener = lsnrInfoMap.get(listenerKey).getLsnr();
				if(listener.getCurrentState() == ListenerState.IDLE) {
					startListenerAfterSettingCL(listener);
				}
			}
		} catch(Throwable t) {
			DfLogger.error(this,"Error in starting listener",null,t);
			t.printStackTrace();
			if(listener != null) DfLogger.error(this, "Error in starting listener {0} ",new String[] {listener.getName()}, t);
		}
	}
	
    private void shutdownListeners(Set<ListenerKey> listenerKeys,IDfSession session) {
		for (ListenerKey listenerKey : listenerKeys) {
			shutdownListener(session,listenerKey);
		}
	}

	private Set<ListenerKey> getListenerIDsToBeReinited(Set<ListenerKey> lsnrIDsEligibleForReInit,
			Map<ListenerKey, List<ReceiveActivityInfo>> recvActsInfoMap) {
		
		Set<ListenerKey> lsnrIDsToBeReInited = new HashSet<ListenerKey>();
		
		for (ListenerKey listenerKey : lsnrIDsEligibleForReInit) {
			
			if(isLsnrReinitRequired(listenerKey,recvActsInfoMap.get(listenerKey))) {
				lsnrIDsToBeReInited.add(listenerKey);
			}
		}
		return lsnrIDsToBeReInited;
	}

	/**
	 * Skips keys that already have an entry. Otherwise creates and initializes the listener
	 * through addListenerEntry and starts it only if it is IDLE; any throwable is logged and
	 * swallowed so the caller moves on to the next key.
	 */
	private void startListener(IDfSession session, ListenerKey listenerKey, List<ReceiveActivityInfo> recActivityInfo) {
		Listener listener = null;
        try {
			if(lsnrInfoMap.get(listenerKey) != null ) return;

			addListenerEntry(session, listenerKey, recActivityInfo);

			ListenerInfo lsnrInfo = lsnrInfoMap.get(listenerKey);
			if(lsnrInfo != null) {
				listener = lsnrInfo.getLsnr();
				if(listener.getCurrentState() == ListenerState.IDLE) {
					startListenerAfterSettingCL(listener);
				}
			}
        } catch (Throwable t) {
			DfLogger.error(this,"Error in starting listener",null,t);
			t.printStackTrace();
			if(listener != null) DfLogger.error(this,"Error in starting listener {0} ", new String[] {listener.getName()}, t);
        }
	}

    /**
     * Expects the key to be held. A RUNNING listener is waited on without a time bound; the entry
     * is removed only if the listener then reports IDLE, otherwise it stays.
     */
    private void shutdownListener(IDfSession session, ListenerKey listenerKey) {
        
        ListenerInfo lsnrInfo = lsnrInfoMap.get(listenerKey);
        Listener listener = lsnrInfo.getLsnr();
        if(listener.getCurrentState() == ListenerState.RUNNING) {
			DfLogger.info(this, "Shutting down Listener: {0}", new String[] {listener.getName()}, null);
        	try {
				listener.waitForShutdown();
			} catch (InterruptedException ie) {
				//Ignore the InterruptedException
			}
        } 
        if(listener.getCurrentState() == ListenerState.IDLE) {
            DfLogger.info(this, "Removing Listener entry: {0}", new String[] {listener.getName()}, null);
    		removeListenerEntry(listenerKey);
        } 
    }

    private void addListenerEntry(IDfSession session, ListenerKey listenerKey, List<ReceiveActivityInfo> recActivityInfo) throws DfException {
        // createListenerInfo returns null on failure. When that happens, getActivityIds throws
        // here in HA mode, and startListener catches it and logs it; no entry is stored in either
        // mode, so the next poll tries to create the listener again.
        ListenerInfo listenerInfo = createListenerInfo(recActivityInfo);
        boolean isActiveInstanceSet;
        // Under HA the activity IDs are claimed for this instance in the listener table; if the
        // claim returns false the listener is not stored, although it has already been created and
        // initialized.
        if(isHAEnabled) {
			isActiveInstanceSet =  ListenerTableUtils.setActiveInstance(session, getInboundFrameworkInstanceName(),
			        listenerInfo.getActivityIds().toArray(new String[] {}));
        } else {
        	isActiveInstanceSet = true;
        }

        if(isActiveInstanceSet && listenerInfo != null) {
            lsnrInfoMap.put(listenerKey, listenerInfo);
            GlobalListenerKeyStore.getInstance().addListenerKey(listenerKey);
        }
    }

    /**
     * Under HA the table's active instance must be cleared before the local entry goes; an
     * unreachable docbase counts as cleared so the entry is dropped anyway, while a false result
     * or a DfException keeps the entry and returns false.
     */
    private synchronized boolean removeListenerEntry(ListenerKey lsnrId) {
        assert lsnrInfoMap.get(lsnrId) != null;

        ListenerInfo lsnrInfo = lsnrInfoMap.get(lsnrId);

        Listener lsnr = lsnrInfo.getLsnr();
        boolean isActiveInstanceCleared = false;
        try {
            if (isHAEnabled) {
                IDfSession session = null;
                try {
                    session = getSession();
                } catch (DfException docbaseUnreachableException) {
                    DfLogger.warn(this,
                                  "Exception in getting session when setting active instance to empty for docbase: {0} ",
                                  new String[] {docbaseName}, docbaseUnreachableException);
                    isActiveInstanceCleared = true;
                }
                if (session != null) {
                    try {
                        isActiveInstanceCleared = ListenerTableUtils.setActiveInstanceToEmpty(session,
                                                                                              getInboundFrameworkInstanceName(),
                                                                                              lsnrInfo.getActivityIds()
                                                                                                      .toArray(new String[] {}));
                    } catch (DfException dfe) {
                        DfLogger.error(this, "Exception in setting active instance to empty for: {0} ",
                                       new String[] {lsnr.getName()}, dfe);
                    } finally {
                        if (session != null) {
                            manager.release(session);
                        }
                    }
                }
            } else {
                isActiveInstanceCleared = true;
            }

            if (isActiveInstanceCleared) {
                lsnrInfoMap.remove(lsnrId);
                GlobalListenerKeyStore.getInstance().removeListenerKey(lsnrId);
                return true;
            }
            DfLogger.error(this, "Could not set active instance to empty during listener shutdown: {0}",
                           new String[] { lsnr.getName() }, null);
        } catch (Throwable t) {
            DfLogger.error(this, "Error in shutting down listener {0} ", new String[] {lsnr.getName()}, t);
        }
		return false;
    }
    
	/**
	 * Returns null instead of throwing; an empty list fails at get(0) in createListener and also
	 * ends here.
	 */
	private ListenerInfo createListenerInfo(List<ReceiveActivityInfo> recvActsInfo) {
    	try {
    		// Create Listener
    		Listener lsnr = createListener(recvActsInfo);
    		initListenerAfterSettingCL(lsnr,recvActsInfo);
    		return new ListenerInfo(recvActsInfo, lsnr);
		} catch (Throwable t) {
			DfLogger.error(this, "Error in creating listener {0} ", new Object[] {recvActsInfo.toString()}, t);
		}
    	return null;
    }

    /**
     * The listener's own class loader becomes the context class loader during init, and the
     * previous one is restored in finally even when init throws.
     */
    private void initListenerAfterSettingCL(Listener lsnr, List<ReceiveActivityInfo> recvActsInfo)
    throws Exception {
        ClassLoader currentCL = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(lsnr.getClass().getClassLoader());
            lsnr.init(recvActsInfo, this.manager, this.docbaseName);
        } finally {
            Thread.currentThread().setContextClassLoader(currentCL);
        }
	}

	/**
	 * Same class-loader swap as initListenerAfterSettingCL, around startUp.
	 */
	private void startListenerAfterSettingCL(Listener lsnr)
    throws Exception {
        ClassLoader currentCL = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(lsnr.getClass().getClassLoader());
            lsnr.startUp();
        } finally {
            Thread.currentThread().setContextClassLoader(currentCL);
        }
	}

	private IDfSession getSession() throws DfException {
        return this.manager.newSession(this.docbaseName);
    }	

    /**
     * Created once and reused; later calls, including a restart after shutDown, keep the same
     * session manager.
     */
    private void initSessionManager() throws DfException {
        if (this.manager == null) {
            this.manager = DocbaseUtils.createIDfSessionManager(docbaseName, userName, password);
        }
    }

    /**
     * Framework interval divided by ten, clamped to 1..30. Examples: 5 gives 1, 15 gives 1, 120
     * gives 12, and 500 gives 50, which is capped at 30.
     */
    private int getHAPollingInterval(int pollingInterval) {
		int retValue;
    	
		if (pollingInterval >= 10) {
    		int dividedInterval = pollingInterval/10;
    		if (dividedInterval >= 30) {
    			retValue = 30;
    		} else {
    			retValue = dividedInterval;
    		}
    	} else {
    		retValue = 1;
    	}
    	return retValue;
    }

    private Listener createListener(List<ReceiveActivityInfo> recvActsInfo) throws DfException {
        // The module comes from the first activity's service definition, so all activities under
        // one key share one runtime module.
        ServiceDefinition servDef = recvActsInfo.get(0).getServiceDef();
        String moduleName = servDef.getRuntimeModuleName();        

        Object obj = DocbaseUtils.newModule(docbaseName, moduleName, manager);
        if (obj instanceof Listener) {
            return (Listener) obj;
        } 
		// Thrown inside the try of createListenerInfo, which logs it and returns null.
		throw new RuntimeException("Module " + moduleName
		        + "of type " + obj.getClass().getName()
		        + " is not compatible " + Listener.class.getName() + " interface");
    }

    /**
     * Expects the key to be held. A different count forces a reinit (held 2 activities, fetched
     * 3); otherwise each fetched activity is compared through hasChanged with the held info that
     * has the same activity ID.
     */
    private boolean isLsnrReinitRequired(ListenerKey listenerKey, List<ReceiveActivityInfo> recvActsInfo) {
        ListenerInfo existingListenerInfo = lsnrInfoMap.get(listenerKey);
        
        if (existingListenerInfo.getActivityIds().size() != recvActsInfo.size())
            return true;
        
        for (ReceiveActivityInfo info : recvActsInfo) {
            if (info.hasChanged(existingListenerInfo.getRecActInfo(info.getActivityId())))
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return this.docbaseName;
    }
    
    /**
     * Behaves as shutDown: only a warning when the manager is not running.
     */
    public void docbaseUnavailable() {
    	shutDown();
    }
}
