package com.seldevia.bps.inbound.highAvailability;

import com.seldevia.bps.utils.StringUtils;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;

/* This class has methods for handling cases where some BPS instances are detected NOT to be running
 *  Key steps are:
 *  -- Assign listener objects spawned on the not-running instance to any other available instance
 */

public class HANotRunningInstanceHandler {

    /*
     * Method which updates the active instance variable of all the listeners from the ones which is not running
     * to the running instance
     */
    public static boolean updateListenerObjects(IDfSession session, String myInstanceName, String instanceNotRunning) throws DfException {
        // The transaction spans the query, the per-object updates and the bulk update, so a
        // failure aborts everything.
        assert (session != null);
        boolean updateStatus = false;
        IDfCollection coll = null;
        try {
            IDfQuery query = new DfQuery();
            session.beginTrans();
            // Listeners with no active instance are also claimed. The results are in descending id
            // order.
            query.setDQL("select r_object_id, run_in_all_instances from dmc_bps_listener where (active_instance = '" + instanceNotRunning + "' OR active_instance IS NULLSTRING)" + " " 
                         + "ORDER BY r_object_id DESC");
            coll = query.execute(session, IDfQuery.DF_EXECUTE_QUERY);
            while (coll.next()) {
                boolean runAnywhere = coll.getBoolean("run_in_all_instances");
                // Listeners that run in all instances are not reassigned or locked.
                if (runAnywhere) {
                    //Since here multiple listeners are involved i dont lock those listener objects

                    continue;
                }
                String objectId = coll.getString("r_object_id");
                IDfPersistentObject obj = session.getObject(new DfId(objectId));
                if (obj != null) {
                    // The object is locked and then refetched, so the active_instance checked
                    // below reflects any reassignment made by another instance after the query
                    // ran.
                    obj.lock();
                    obj.fetch(null);
                    String activeInstance = obj.getString("active_instance");
                    // A listener already taken over by another live instance is left alone.
                    if (!activeInstance.equals(instanceNotRunning) && !StringUtils.isEmpty(activeInstance)) {
                        //This listener has got assigned to some different instance continue.
                        continue;
                    }
                    obj.setString("active_instance", myInstanceName);
                    obj.save();
                    updateStatus = true;
                    System.out.println("updating active instance as: " + myInstanceName + " in notrunninginstance handler for activity: " + 
                                       obj.getString("listener_act_id"));
                }
            }
            //mark the listeners whose preferred instance is the instance not running as not preferred-ready
            query.setDQL("update dmc_bps_listener objects set is_preferred_ready = false where preferred_instance = '" + instanceNotRunning + "'");
            query.execute(session, IDfQuery.DF_EXECUTE_QUERY).close();
            session.commitTrans();
        } finally {
            if (coll != null) {
                coll.close();
            }
            // Reached with an active transaction only when an exception is thrown before commit.
            if (session.isTransactionActive()) {
                session.abortTrans();
            }
        }
        return updateStatus;
    }
}
