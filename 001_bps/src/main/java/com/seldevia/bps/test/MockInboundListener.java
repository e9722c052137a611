package com.seldevia.bps.test;

import com.seldevia.bps.DataNode;
import com.seldevia.bps.DataNodeCreator;
import com.seldevia.bps.ResourceContext;
import com.seldevia.bps.ServiceDefinition;
import com.seldevia.bps.inbound.AbstractListener;
import com.seldevia.bps.inbound.ActivityProcessingInfo;
import com.seldevia.bps.inbound.ReceiveActivityAction;
import com.seldevia.bps.inbound.ReceiveActivityInfo;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Mock listener used for testing the {@link AbstractListener} class.
 *
 */
public abstract class MockInboundListener extends AbstractListener {
	
    private AtomicBoolean boolShutdownState;
    
	
	/**
	 * Creates a {@link ReceiveActivityInfo} based on the inputs given.
	 * 
	 * @param serviceDefn the {@link ServiceDefinition} to associate with the {@link ReceiveActivityInfo}.
	 * 
	 * @return a mock {@link ReceiveActivityInfo}.
	 */
	public static ReceiveActivityInfo getRecActInfo(ServiceDefinition serviceDefn) {
		return new ReceiveActivityInfo(null, null, "dummyProcess", null,
				"dummyActivity", ReceiveActivityAction.INITIATE_PROCESS_INSTANCE, serviceDefn,
				new Date(), new Date());
	}
	
	
	/** 
	 * @see com.seldevia.bps.inbound.AbstractListener#initialize(java.util.List, com.seldevia.fc.client.IDfSessionManager, java.lang.String)
	 */
	@Override
	protected void initialize(List<ReceiveActivityInfo> recvActInfo, IDfSessionManager manager, String docbaseName) throws Exception {
	    boolShutdownState = new AtomicBoolean(false);
	}

	/**
	 * @see com.seldevia.bps.inbound.AbstractListener#startUpImpl(com.seldevia.bps.ResourceContext, java.util.List)
	 */
	@Override
	protected void startUpImpl(ResourceContext context,
			List<ActivityProcessingInfo> infos) {
			// The 5 second delay makes startup observably slow for the tests.
			runStartUpSleep();
	        // Startup resets the flag, so a listener can be shut down and started again.
	        boolShutdownState.set(false);
		
	}
	
	/**
     * @see com.seldevia.bps.inbound.AbstractListener#shutDownImpl()
     */
    @Override
    protected void shutDownImpl() {
        // The 15 second delay keeps areResourcesShutdown false until the shutdown has finished
        // sleeping.
        runShutdownUpSleep();
        boolShutdownState.set(true);
    }
    
    /** 
     * @see com.seldevia.bps.inbound.AbstractListener#areResourcesShutdown()
     */
    @Override
    protected boolean areResourcesShutdown() {
        return boolShutdownState.get();
    }

	/**
	 * Creates an {@link ActivityProcessingInfo} with a new session for each receive activity info.
	 */
	public List<ActivityProcessingInfo> getActivtyProcessingInfo() throws Exception {
		List<ActivityProcessingInfo> processingInfo = new ArrayList<ActivityProcessingInfo>();
		IDfSessionManager mgr = getManager();
		
		// Each receive activity opens its own new session, and the caller is left to release it.
		for (ReceiveActivityInfo recActInfo: super.getRecvActInfos()) {
			//get a session from the session manager.
			IDfSession session = mgr.newSession(this.getDocbaseName());
			//create the ActivityProcessingInfo
			ActivityProcessingInfo actProcessingInfo = new ActivityProcessingInfo(
					session, recActInfo, this.getDataNodeCreator());
			processingInfo.add(actProcessingInfo);
		}
		
		return processingInfo;

	}

	/**
	 * Returns the data node creator.
	 */
	@Override
	protected DataNodeCreator getDataNodeCreator()  {
		return new DataNodeCreator() {
			@Override
			public DataNode createDataNode(String nodeValue) throws Exception {
				// Every value gets a fresh empty DataNode; nodeValue is ignored.
				return (new DataNode(){});
			}
		};
	}
	
	
		
	private void runStartUpSleep() {
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private void runShutdownUpSleep() {
	    try {
	        Thread.sleep(15000);
	    } catch (InterruptedException e) {
	        e.printStackTrace();
	    }
	}

}
