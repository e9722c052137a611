package com.seldevia.bps.inbound.highAvailability;

import com.seldevia.bps.inbound.BPSInboundFramework;
import com.seldevia.bps.inbound.InstanceTableUtils;
import com.seldevia.bps.inbound.ListenerTableUtils;
import com.seldevia.bps.inbound.ShutdownListenerManager;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * Periodic heartbeat for this instance. Each run writes its timestamp, and every
 * RECOVERY_CHECK_COUNT runs (and on the first run) it checks other instances for liveness.
 */
public class HAPollerTask extends TimerTask {
    private IDfSessionManager manager;
    private final String docbaseName;
    private final String instanceName;
    private Map<String, String> instanceTimestampMap;

    /**
     * Counts heartbeats since the last recovery check.
     */
    private int count = 0;

    private final int RECOVERY_CHECK_COUNT = 5;
    private boolean firstRun = false;

    public HAPollerTask(IDfSessionManager manager, String docbaseName, String instanceName) {
        this.manager = manager;
        this.docbaseName = docbaseName;
        this.instanceName = instanceName;
        instanceTimestampMap = new HashMap();
        firstRun = true;
    }

    public void run() {

            IDfSession session= null;
            List<String> instancesNotAlive = null;
            try {
                try{
                    session= manager.newSession(docbaseName);

                    InstanceTableUtils.setCurrentTimeForInstanceInTable(session, instanceName);
                    // The count only advances after the timestamp write succeeds.
                    count++;
                }
                catch (Throwable e)
                {
                    // If the docbase cannot be reached, the listeners on this docbase are shut
                    // down and the run ends without a recovery check.
                    DfLogger.error(this, "HA Poller cannot access docbase {0}",
                        new String[] {docbaseName}, e);
                    ShutdownListenerManager.getInstance().shutdownListnerManager(docbaseName);                
                    return;
                    
                }

                // On the first run the timestamp map is empty, so that check only records
                // baselines. No other instance can be declared dead until a later check. A check
                // that threw before resetting the count is run again on the next heartbeat.
                if (count >= RECOVERY_CHECK_COUNT || firstRun== true) {
                    callRunningInstanceHandler(session, instanceName);
                    instancesNotAlive = getOtherInstancesNotRunning(session, instanceName, instanceTimestampMap);
                    if (!instancesNotAlive.isEmpty()) {
                        System.out.println(new Date().getTime() + " instancesNotAlive = " + instancesNotAlive.size());
                        callNotRunningInstanceHandler(session, instanceName, instancesNotAlive);
                    }
                    count = 0;
                }
                // Set only when the run gets this far; an exception before this line keeps the
                // next run treated as first.
                firstRun=false;
            } catch (Throwable e) {
                e.printStackTrace();
            } finally{
                if (session!= null)
                     manager.release(session);                
            }
    }

     /**
     * Reads the timestamps of the other instances from the dmc_bps_inbound_instance table and
     * returns the instances whose timestamp has not changed since the previous check, together
     * with the instances found in the listener table that have no entry in the instance table.
     */
    private List<String> getOtherInstancesNotRunning(IDfSession session, String instanceName, 
                                                     Map<String, String> instanceTimestampMap) throws Exception {
        IDfCollection coll = null;
        List<String> instancesPresentInInstanceTable = new ArrayList();
        List<String> instancesNotAlive = new ArrayList();
        try {
            IDfQuery query = new DfQuery();
            query.setDQL("select instance_name, instance_timestamp from dmc_bps_inbound_instance " + 
                         " where (instance_name <> '" + instanceName + "'" + 
                         " AND instance_name <> '" + "BPS_DCTM" + "'" + " )");
            coll = query.execute(session, IDfQuery.DF_READ_QUERY);
            while (coll.next()) {
                String instance_name = coll.getString("instance_name");
                instancesPresentInInstanceTable.add(instance_name);
                String current_instance_timestamp_from_table = coll.getString("instance_timestamp");
                if (instanceTimestampMap.containsKey(instance_name)) {
                    //if this instance was there in an earlier cycle also
                    String instance_timestamp_from_localMap = instanceTimestampMap.get(instance_name);
                    // An unchanged timestamp across two checks, which are RECOVERY_CHECK_COUNT
                    // heartbeats apart, marks the instance as not alive.
                    if (current_instance_timestamp_from_table.equals(instance_timestamp_from_localMap)) {
                        //The other instance has failed to update its timestamp
                        instancesNotAlive.add(instance_name);
                    }
                    instanceTimestampMap.remove(instance_name);
                    instanceTimestampMap.put(instance_name, current_instance_timestamp_from_table);
                } else {
                    //This instance is new
                    instanceTimestampMap.put(instance_name, current_instance_timestamp_from_table);
                }
            }
            // Instances still assigned listeners but absent from the instance table are also
            // treated as not alive.
            List<String> otherInstancesInListenerTable = ListenerTableUtils.getOtherInstances(session, instanceName);
            otherInstancesInListenerTable.removeAll(instancesPresentInInstanceTable);
            for (String instanceNotPresent: otherInstancesInListenerTable) {
                instancesNotAlive.add(instanceNotPresent);
            }

        } finally {
            if (coll != null) {
                coll.close();
            }
        }
        return instancesNotAlive;
    }
    
    /**
     * @param session for that docbase
     * @param myInstanceName name of this MHA
     * @throws Exception
     * This method calls the HA RUNNING INSTANCE HANDLER, which marks the listeners preferring
     * this instance as preferred-ready.
     */
    
        private void callRunningInstanceHandler(IDfSession session, String myInstanceName) throws Exception {
                HARunningInstanceHandler.updateListenerObjects(session, myInstanceName);
        }

    /**
     * @param session for that docbase
     * @param myInstanceName name of this MHA
     * @param notRunningInstances list of non-running instances names
     * @throws Exception
     * This method calls the HA NOT RUNNING INSTANCE HANDLER 
     * It reassigns the recepient DMC_BPS_LISTENER objects which had earlier been assigned to any of the 
     * not-running istances to the currently running MHA.
     * For each not-running instance the global lock in the instance table is taken and the
     * instance entry is deleted within a transaction on the given session.
     */
 

    private void callNotRunningInstanceHandler(IDfSession session, String myInstanceName, 
                                               List<String> notRunningInstances) throws Exception {
        assert (session != null);
        boolean updateStatus = false;
        IDfSession sessionForHandlerClass = null;
        for (String instanceNotRunning : notRunningInstances) {
            System.out.println(new Date().getTime() + " Instance: " + instanceNotRunning + " not running");
            try {
                // The instance-table lock and delete happen in this session's transaction, while
                // listener reassignment uses a separate session with its own transaction. So the
                // reassignment can commit even if this transaction later aborts.
                session.beginTrans();
                InstanceTableUtils.getGlobalLockInInstanceTable(session);
                InstanceTableUtils.deleteInstanceEntryFromTable(session, instanceNotRunning);

                sessionForHandlerClass = manager.newSession(docbaseName);
                boolean currentUpdateStatus = HANotRunningInstanceHandler.updateListenerObjects(sessionForHandlerClass, myInstanceName, 
                                                                                                instanceNotRunning);
                // The non-short-circuit OR keeps the status true once any instance reassigns a
                // listener.
                updateStatus = updateStatus | currentUpdateStatus;
                session.commitTrans();
            } finally{
                if (session.isTransactionActive()){
                    session.abortTrans();
                }
                if(sessionForHandlerClass != null)
                    manager.release(sessionForHandlerClass);
                // released once; the next instance takes a new session
                sessionForHandlerClass = null;
            }

        }
        // The framework is notified once, and only if some listener moved to this instance.
        if (updateStatus) {

            BPSInboundFramework.getInstance().haPollerCallBackHandler(docbaseName);
        }
    }
}
