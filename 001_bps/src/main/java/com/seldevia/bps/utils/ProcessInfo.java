package com.seldevia.bps.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * ProcessInfo holds the process id used to get the BPM definition, plus
 * other information such as the supervisor name that is used by the BPM
 * engine. The client application does not have to set these.
 * </p>
 */
public class ProcessInfo {
	
	private String workflowName = "";
	
	private String supervisor = "";
	
	private String processID;
	
	private String[] startActivityIds;
	
	private Map packageObjectID = new HashMap();
	
	public ProcessInfo(String processID, String activityId) {
		// A single start activity is stored as a one-element array so that both constructors share
		// the same state.
		this(processID, new String[] { activityId });
	}
	
	public ProcessInfo(String processID, String[] activityIds) {
		this.processID = processID;
		this.startActivityIds = activityIds;
	}
	
	public String getProcessID() { return processID; }

	/**
	 * This throws if the ID array is empty; with a null array it throws NullPointerException.
	 */
	public String getActivityID() { return startActivityIds[0]; }
	
	/**
	 * The returned array is the internal one, so changes made by callers show up here.
	 */
	public String[] getStartActivityIds() { return startActivityIds; }
		
	public String getWorkflowName() { return workflowName; }
	
	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}
	
	public String getSupervisor() { return supervisor; }
	
	public void setSupervisor(String supervisor) { this.supervisor = supervisor; }
	
	public void addPackageObjectIDMapping(String packageName, String objectID){
		// A repeated package name replaces its earlier object ID.
		packageObjectID.put(packageName, objectID);
	}
	
	public String getPackageObjectIDMapping(String packageName){
		return (String)packageObjectID.get(packageName);
	}
	
	/**
	 * The key set is a live view: later mappings appear in it, and removing from it changes this
	 * object.
	 */
	public Set getAllPackages(){
		return packageObjectID.keySet();
	}
}
