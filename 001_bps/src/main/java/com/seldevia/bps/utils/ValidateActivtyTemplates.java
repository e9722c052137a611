/*
 * Command-line tool that resets the execution settings of known integration activity templates in
 * a repository. main collects every activity in the Integration template folder, keyed by name,
 * and the id of the BPSIntegration method, then walks three fixed name lists. Each template found
 * first leaves its current definition state and is fetched again. Outbound templates then run the
 * looked-up method with exec type 1 and subtype 0. Inbound initiate and step templates get exec
 * type 0, subtype 2 or 1, and the dm_bps_inbound_user performer. Names absent from the folder are
 * skipped.
 */
package com.seldevia.bps.utils;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfActivity;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;

import java.util.HashMap;
import java.util.Map;

public class ValidateActivtyTemplates
{
	/**
	 * Template names are matched exactly against object_name, and the array a name sits in decides
	 * which settings it gets.
	 */
	private static final String[] inboundInitiate = 
		{"Email Inbound - Initiate", 
		 "FTP Inbound - Initiate", 
		 "HTTP Inbound - Initiate",
		 "JMS Inbound - Initiate"};
	
	private static final String[] inboundStep =
		{"Email Inbound - Step",
		 "FTP Inbound - Step",
		 "HTTP Inbound - Step",
		 "JMS Inbound - Step"};
	
	private static final String[] outbound =
		{"BOF Module",
		 "Database Read",
		 "Database Write",
		 "Dynamic Web Services",
		 "Process Data Mapping",
		 "Web Service",
		 "JMS Outbound",
		 "Start Sub-Process",
		 "Database Stored Procedure",
		 "SMTP Activity Template",
		 "HTTP Outbound",
		 "Fax Outbound",
		 "FTP Outbound"};
	
	public static final String activityTemplateQuery = 
		"select r_object_id, object_name" +
		" from dm_activity where any i_folder_id in" +
		" (select r_object_id from dm_folder where any r_folder_path in" +
		" ('/System/Workflow/Activity Templates/Integration'))";

    /**
     * Matches the method by both name and verb; when several rows match, getExecMethodID keeps the
     * last one.
     */
    public static final String methodIDQuery =
    		"select r_object_id from dm_method where object_name='BPSIntegration' and" +
    		" method_verb='com.seldevia.bpm.services.BPSIntegrationMethod'";
	
	public static void main(String[] args) throws DfException
	{
		// Fewer than three arguments print the usage and exit with status 1.
		if (args.length < 3)
		{
			System.out.println("Usage: ValidateActivtyTemplates <docbasename> <username> <password>");
			System.out.println("example:  BPM_Inbound_D6 tuser1 tuser1");
			System.exit(1);
		}
		
		String docbaseName = args[0];
		String userName    = args[1];
		String password    = args[2];
		
        System.out.println("Connecting to docbase: " + docbaseName);
            
        IDfSessionManager sMgr = DocbaseUtils.createIDfSessionManager(docbaseName, userName, password);
        IDfSession        session = sMgr.getSession(docbaseName);
		
        System.out.println("Querying for activity templates...");
        
        Map<String, String> activityInfo = getActivityTemplateIDs(session);
        
        String methodID = getExecMethodID(session);
        
        boolean allModulesInstalled = true;
        
        	System.out.println("Verifying Outbound templates...");
        	
        	for (String template : outbound)
        	{
        		String activityID = activityInfo.get(template);
        		
        		if (activityID != null)
        		{
        			System.out.println(template);
        			
        			IDfActivity activityObject = getActivityObject(session, activityID);
        			
        			if (activityObject != null)
        			{
	        			uninstallActivityIfNeeded(activityObject);
	        	
	        			// The activity is fetched again by id after uninstallActivityIfNeeded has
	        			// saved its state changes, and the new settings go on that object before
	        			// the final save; the inbound loops follow the same order.
	        			activityObject = getActivityObject(session, activityID);
	        			
	        			// methodID is looked up once before the loops, so every outbound template
	        			// gets the same method.
	        			activityObject.setExecMethodId(new DfId(methodID));
	        			activityObject.setExecType(1);
	        			activityObject.setExecSubtype(0);
	        			
	        			activityObject.save();
        			}
        		}
        	}
        	
        	System.out.println("Verifying Inbound templates...");
        	
        	for (String template : inboundInitiate)
        	{
        		String activityID = activityInfo.get(template);
        		
        		if (activityID != null)
        		{
        			System.out.println(template);
        			
        			IDfActivity activityObject = getActivityObject(session, activityID);
        			
        			if (activityObject != null)
        			{
        				uninstallActivityIfNeeded(activityObject);
        				
        				activityObject = getActivityObject(session, activityID);
        				
        				activityObject.setExecType(0);
	        			activityObject.setExecSubtype(2);
	        			activityObject.setPerformerName("dm_bps_inbound_user");
	        			
	        			activityObject.save();
        			}
        		}
        	}
        	
        	for (String template : inboundStep)
        	{
        		String activityID = activityInfo.get(template);
        		
        		if (activityID != null)
        		{
        			System.out.println(template);
        			
        			IDfActivity activityObject = getActivityObject(session, activityID);
        			
        			if (activityObject != null)
        			{
        				uninstallActivityIfNeeded(activityObject);
        				
        				activityObject = getActivityObject(session, activityID);
        				
        				activityObject.setExecType(0);
	        			activityObject.setExecSubtype(1);
	        			activityObject.setPerformerName("dm_bps_inbound_user");
	        			
	        			activityObject.save();
        			}
        		}
        	}
        	sMgr.release(session);
        
	}
	
	private static void uninstallActivityIfNeeded(IDfActivity activityObject) throws DfException
	{
		// Definition state "2" is uninstalled and then invalidated, "1" is only invalidated, and
		// each is followed by a save; any other state is left unchanged.
		if (activityObject.getDefinitionState().equalsIgnoreCase("2"))
		{
			activityObject.uninstall();
			activityObject.invalidate();
		
			activityObject.save();
		}
		else if (activityObject.getDefinitionState().equalsIgnoreCase("1"))
		{
			activityObject.invalidate();
			
			activityObject.save();
		}
	}
	
	private static IDfActivity getActivityObject(IDfSession session, String activityID) throws DfException
	{
		// The cast relies on the id naming an activity, which holds for ids taken from
		// activityTemplateQuery.
		return (IDfActivity) session.getObject(new DfId(activityID));
	}
	
	private static String getExecMethodID(IDfSession session) throws DfException
	{
		IDfQuery query = new DfQuery();
		query.setDQL(methodIDQuery);
		IDfCollection coll = query.execute(session, IDfQuery.DF_READ_QUERY);
		
		String methodID = null;
		
		while (coll.next())
		{
			methodID = coll.getString("r_object_id");
		}
		
		coll.close();
		
		return methodID;
	}
	
	private static Map<String,String> getActivityTemplateIDs(IDfSession session) throws DfException
	{
		Map<String,String> activityInfo = new HashMap<String,String>();
		
		IDfQuery query = new DfQuery();
		query.setDQL(activityTemplateQuery);
		IDfCollection coll = query.execute(session, IDfQuery.DF_EXECREAD_QUERY);
		
		while (coll.next())
		{
			// A name that occurs twice keeps the id of the row read last, because put replaces the
			// earlier entry.
			activityInfo.put(coll.getString("object_name"), coll.getString("r_object_id"));
		}
		
		coll.close();
		
		return activityInfo;
	}
}
