package com.seldevia.bps.inbound.highAvailability;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;

public class HARunningInstanceHandler {
    
    /*
    * This method sets the 'is_preferred_ready' flag to true on all the dmc_bps_listener objects
    * whose preferred instance is the current BPS instance.
    */
    public static void updateListenerObjects(IDfSession session, String myInstanceName) throws Exception{
        // Marks this instance's preferred listeners as ready again; the not-running handler clears
        // the flag when the preferred instance dies.
        assert (session != null);
        try{      
            session.beginTrans();
            IDfQuery query = new DfQuery();
            query.setDQL("update dmc_bps_listener objects set is_preferred_ready = true where preferred_instance = '" + myInstanceName + "'");
            query.execute(session, IDfQuery.DF_EXECUTE_QUERY).close();
            session.commitTrans();
        } finally {
            if (session.isTransactionActive()){
                session.abortTrans();
            }
        }    
    }
}
