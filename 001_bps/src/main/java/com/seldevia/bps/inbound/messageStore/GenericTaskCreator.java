/*
 * Captures the session manager, docbase name and activity infos once, so each createTask call
 * builds a fresh GenericTask for one message file sharing those settings.
 */
package com.seldevia.bps.inbound.messageStore;

import com.seldevia.bps.inbound.ActivityProcessingInfo;
import com.seldevia.fc.client.IDfSessionManager;

import java.io.File;
import java.util.List;

public class GenericTaskCreator {
	private IDfSessionManager sessionManager;
	private String docbaseName;
	private List<ActivityProcessingInfo> activityProcessingInfos;
	
	public GenericTaskCreator(List<ActivityProcessingInfo> activityInfos, IDfSessionManager manager, String docbaseName) {
		sessionManager = manager;
		this.docbaseName = docbaseName;
		activityProcessingInfos = activityInfos;		
	}
	
	public GenericTask createTask(File messageFile) throws Exception{
		return new GenericTask(sessionManager, docbaseName, activityProcessingInfos, messageFile);
	}
}
