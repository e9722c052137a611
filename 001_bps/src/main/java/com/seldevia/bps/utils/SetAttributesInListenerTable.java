/*
 * Command-line tool that reads a text file of process and activity settings and writes them onto
 * listener objects in a repository. main opens one session from the docbase, user and password
 * arguments and hands it, with the file path, to setAttributesInListenerTable; it releases the
 * session in a finally block. Each data line is split into a process name, an activity name, a
 * preferred instance and an optional true/false flag. The names are resolved by query to activity
 * ids, and the listener object for every id is updated and saved. The first bad line, unknown
 * activity or missing listener ends the run with an exception, and lines handled before it stay
 * saved.
 */
package com.seldevia.bps.utils;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class SetAttributesInListenerTable
{
    public static void main(String[] args)
        throws Exception  
    {	
        // Fewer than four arguments print the usage and exit with status -1; any extra arguments
        // are ignored.
        if (args.length < 4)
    	{
    	    System.out.println("Usage:  java SetAttributesInListenerTable <docbase> <user> <password> <filename>");

    	    System.exit(-1);
    	}
        
        String docbase = args[0];
        String user    = args[1];
        String password= args[2];
    	String filePath= args[3];
    		
        System.out.println("Connecting to docbase: " + docbase);
            
        IDfSessionManager sMgr = DocbaseUtils.createIDfSessionManager(docbase, user, password);
        IDfSession        session = sMgr.getSession(docbase); 
        
        try
        {
            setAttributesInListenerTable(session, filePath);
        }
        finally
        {
            // The session goes back to the manager even when a line fails partway through the
            // file.
            if (session != null)
            {
                sMgr.release(session);
            }
        }
    }

    private static void setAttributesInListenerTable(IDfSession session, String filePath)
     	  throws Exception
    {
    	String eachLine ;
    	
    	BufferedReader reader = new BufferedReader(new FileReader(filePath));
    	
    	while ((eachLine = reader.readLine()) != null)
    	{
    		// Empty lines and lines starting with # are skipped as comments; a line holding only
    		// spaces is not empty here and goes on to parsing.
    		if (!eachLine.equals("") && !eachLine.startsWith("#"))
    		{
    		    String[] tokens                  = parseLineForValues(eachLine);
    		    
    			// A line with fewer than three fields stops the whole run, and lines already
    			// processed stay saved.
    			if (tokens.length < 3)
    				throw new Exception("Line: "+ eachLine + " does not have the required parameters");
    			
    		    String      processName          = tokens[0];
    		    String      activityName         = tokens[1];
    		    String      preferredInstance    = tokens[2];
    		    String      strRunAnywhere       = "";
    		    
    		    // Only a line of exactly four fields supplies the flag; with five or more fields
    		    // it stays empty and the flag defaults to false.
    		    if(tokens.length == 4)
    		    {
    		    	strRunAnywhere = tokens[3];
    		    }
    		    
    		    boolean      runAnywhere         = false;

    		    // An absent flag means false; any present value other than true or false, in any
    		    // letter case, prints the line and aborts with a RuntimeException.
    		    if (!StringUtils.isEmpty(strRunAnywhere))
    		    {
        		    if(!( strRunAnywhere.equalsIgnoreCase("true") || strRunAnywhere.equalsIgnoreCase("false")))
        		    {
        		    	System.out.println("Run In All Instances can only take true or false as possible values in line: "+eachLine);
        		    	throw new RuntimeException();
        		    }
        		    else
        		    {
        		    	if(strRunAnywhere.equalsIgnoreCase("true"))
        		    		runAnywhere = true;
        		    	else if(strRunAnywhere.equalsIgnoreCase("false"))
        		    		runAnywhere = false;	
        		    }
    		    }
 
    		    System.out.println("ProcessName: "+processName);
    		    System.out.println("ActivityName: "+activityName);
    		    System.out.println("PreferredInstance: "+preferredInstance);
    		    System.out.println("Run In All Instances: "+runAnywhere);
    		    
        		setValuesInListenerTable(session, processName, activityName, preferredInstance, runAnywhere);
    
    		}
    	}
    	
    	if(reader != null)
        	reader.close();
    }
    
    private static String[] parseLineForValues(String line)
    {
		// StringTokenizer treats each ':' as a delimiter and merges runs of them, so
		// "Proc::Act::inst1::true" gives four tokens, while an empty field as in "Proc::::inst1"
		// vanishes and leaves two tokens.
		StringTokenizer tokens = new StringTokenizer(line, "::");

		String[] retValue = new String[tokens.countTokens()];

		int index = 0;

		while (tokens.hasMoreTokens()) 
		{
			retValue[index] = tokens.nextToken();
			
			index++;
		}

    	return retValue;
    }

	private static void setValuesInListenerTable(IDfSession session, String processName, String activityName, String preferredInstance, boolean runAnywhere)
			throws Exception
	{
	   List<String> activityIds = getActivityIdInDocbase(session, processName, activityName);
	   
	   // An empty result means no activity of the accepted subtypes with that name belongs to that
	   // process, and the run is aborted.
	   if(activityIds.isEmpty())
	   {
		   System.out.println("ProcessName: "+processName+" with activityName: "+activityName+" " +
		   		"did not result in any  activityid in the repository");
		   
		   throw new RuntimeException();
	   }
	   
	   //loop through the activitiesids and update the attributes in listener table
	   for(String activityId : activityIds)
	   {
		   IDfPersistentObject listenerObj = session.getObjectByQualification("dmc_bps_listener where listener_act_id = '"+activityId+"'");
		   
		   // A null result means the activity has no listener object, which aborts the run;
		   // listeners updated earlier remain saved.
		   if(listenerObj == null)
		   {
			    System.out.println("ActivityId: "+activityId+" not present in dmc_bps_listener table");
			    throw new RuntimeException();
		   }
		   else
		   {
			    System.out.println("ActivityId: "+activityId);
			    System.out.println("Setting preferred_instance: "+preferredInstance+" RunAnywhere: "+runAnywhere); 

				// An empty preferred instance keeps the stored value, but the run-in-all-instances
				// flag is written every time, so an omitted flag resets it to false.
				if(!StringUtils.isEmpty(preferredInstance))
				{
					listenerObj.setString("preferred_instance",preferredInstance);
				}
				
				listenerObj.setBoolean("run_in_all_instances", runAnywhere);	
		   
				listenerObj.save();
		   }  
	   }
	}

   	private static List<String> getActivityIdInDocbase(IDfSession session, String processName, String activityName)
	    throws Exception
	{
	    // single quotes are doubled so the names stay DQL string literals
	    StringBuilder builder = new StringBuilder();
	    builder.append("select a.r_object_id from dm_activity a, dm_process p ");
	    builder.append(" where p.object_name = '" + processName.replace("'", "''") + "' ");
	    builder.append(" and a.object_name = '" + activityName.replace("'", "''") + "' ");
	    // Only activities whose exec_subtype is 1 or 2 qualify; these are the subtypes
	    // ValidateActivtyTemplates assigns to inbound step and inbound initiate templates.
	    builder.append(" and (a.exec_subtype = 1 or a.exec_subtype = 2)");
	    // Joins on the process's repeating activity-definition list, so the activity name matches
	    // only activities used by that process, and every such match is returned.
	    builder.append(" and any p.r_act_def_id = a.r_object_id");

	    IDfQuery query = new DfQuery();
	    query.setDQL(builder.toString());

	    IDfCollection coll = null;
	    List<String> activityIds = new ArrayList<String>();

	    try
	    {
	        // The collection is closed in the finally block even when reading a row fails.
	        coll = query.execute(session, IDfQuery.DF_READ_QUERY);

	        while (coll.next())
	        {
	           String activityId = coll.getString("r_object_id");
	           activityIds.add(activityId);
	        }
	    }
	    finally { if (coll != null) { coll.close(); } }

	    return activityIds;
	}
}
