/*
 * Command-line check that a repository holds the objects BPM expects: methods, modules, activity
 * templates, System/Workflow folders, relation types, jobs and object types. main opens one
 * session and runs a query for each category to collect installed names. It hands each list, with
 * its expected array, to assertList, which prints the names that are missing. Methods and modules
 * are checked twice: first across the whole repository, then only among objects belonging to the
 * dm_application named BPM. Results are only printed, and main returns normally whether or not
 * names are missing.
 */
package com.seldevia.bps.utils;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;

import java.util.ArrayList;
import java.util.List;

public class CheckBPSModules {

	/**
	 * Modules expected to be installed in the docbase
	 */
	private static final String[] expectedModules = new String[] {
			"EmailOutboundRuntimeModule",
			"EmailOutboundDesignModule",
			"EmailInboundDesignModule",
			"EmailInboundRuntimeModule",
			"DBRuntimeModule",
			"DBDesignModule",
			"JDBCDriversModule",
			"HTTPInboundRuntimeModule",
			"HTTPInboundDesignModule",
			"HTTPOutboundRuntimeModule",
			"HTTPOutboundDesignModule",
			"FTPOutboundRuntimeModule",
			"FTPOutboundDesignModule",
			"FTPInboundRuntimeModule",
			"FTPInboundDesignModule",
			"TIBCOJMSInitialContextModule",
			"WebServiceRuntimeModule",
			"WebServiceDesignModule",
			"BOFModuleRuntimeModule",
			"BOFModuleDesignModule",
			"PackageCopyRuntimeModule",
			"PackageCopyDesignModule",
			"StartSubProcessRuntimeModule",
			"StartSubProcessDesignModule",
			"WQSkillsRuntimeModule",
			"WQTaskPriorityMgmt",
			
			//1. service modules
			"DmBPSMailMethod",
			"com.seldevia.bpm.instancelist.IInstanceListFactory",
			"com.seldevia.bpm.processlist.IProcessListFactory",
			
			//2. Runtime & Design modules
			"JMSInboundRuntimeModule",
			"JMSInboundDesignModule",
			"JMSOutboundRuntimeModule",
			"JMSOutboundDesignModule",
			"com.seldevia.bpm.tasklist.ITaskListFactory",
			
			//3. Work Queue Modules
			"dmc_wq_skill_info",
			"dmc_wq_user_skill",
			"dmc_workqueue_policy",
			"dmc_workqueue_category",
			"dmc_workqueue_doc_profile",
			"dmc_workqueue_user_profile",
			"dmc_workqueue",
			"com.seldevia.services.workqueue.IWorkQueueMgmt",
			"com.seldevia.services.workqueue.adaptor.IWQSkillInfoOperatorDataSourceAdaptor",
			"com.seldevia.xforms.engine.adaptor.datasource.docbase.IDocbaseDataSourceAdaptorService",
			"com.seldevia.services.workqueue.adaptor.IWQSkillInfoValidator",
			"com.seldevia.tools.docbase.IDctmDataModelService",

			//4. XForms Modules
			"dm_xfm_form",
			"dm_xfm_instance",
			"dm_xfm_resource",
			"dm_xfm_schema",
			"dmc_xfm_adaptor_config",
			"com.seldevia.xforms.engine.adaptor.validator.IQueryResultValidator",
			"com.seldevia.xforms.docbase.IDctmAdaptorService",
			"com.seldevia.xforms.docbase.IDctmFormService",
			"com.seldevia.xforms.docbase.IDctmFormsD6Migration",
			"com.seldevia.tools.docbase.IDctmDataModelService",

			//5. ICal
			"com.seldevia.services.collaboration.ICalendarImport.icalendar",
			"com.seldevia.services.collaboration.ICalendarExport.icalendar",
			"com.seldevia.services.collaboration.ICalendarManager",
			"dmc_calendar_event",
			"dmc_calendar",

			//6. Attachment
			"com.seldevia.services.collaboration.IAttachmentsManager",
			"dmc_attachments_aspect",
			"dmc_attachmentfolder_aspect",

			//7. Workflow Calendar
			"com.seldevia.services.workflowcalendar.IWorkflowCalendarMgmt",
	};
	
	/**
	 * Matched against dm_method object names. The same array is used for both the repository-wide
	 * check and the BPM application check.
	 */
	public static String[] expectedMethods = new String[] {
						"BPM Create Folder",
						"BPM Lifecycle Attach",
						"BPM Lifecycle Demote",
						"BPM Lifecycle Promote",
						"BPM Link To Folder",
						"BPS FT Integration",
						"BPS HTTP Integration",
						"BPS JMS Integration",
						"BPS MQ JMS Integration",
						"BPS SMTP Integration",
						"BPS Web Service Integration",
						"BPSIntegration",
						"DmSampleActivityTemplate",
						"Observation Point",
						"Post Event to Parent Workflow",
						"Start Sub-Process",
						"XSL Transformation",
			
			"dm_event_template_sender",
			"dm_noop_auto_method",
			"dm_QmCheckVerificationThreshold",
			"dm_QmPriorityAging",
			"dm_QmPriorityNotification",
			"dm_QmSetRequiredSkill",
			"dm_QmThresholdNotification",
			"dm_WFCheckPoint",
			"dm_WFExportData"
	};
	
	/**
	 * Only activities filed in the exact /System/Workflow/Activity Templates/Integration folder
	 * count toward this list.
	 */
	public static String[] integrationActivityTemplates = new String[] {
			"BOF Module",
			"Database Read",
			"Database Stored Procedure",
			"Database Write",
			"Dynamic Web Services",
			"Email Inbound - Initiate",
			"Email Inbound - Step",
			"FTP Inbound - Initiate",
			"FTP Inbound - Step",
			"FTP Outbound",
			"HTTP Inbound - Initiate",
			"HTTP Inbound - Step",
			"HTTP Outbound",
			"JMS Inbound - Initiate",
			"JMS Inbound - Step",
			"JMS Outbound",
			"Process Data Mapping",
			"SMTP Activity Template",

			"Invoke Process",
			"Web Service"
	};

	/**
	 * Only activities filed in the exact /System/Workflow/Activity Templates/Content Services
	 * folder count toward this list.
	 */
	public static String[] csActivityTemplates = new String[] {
			"Create Folder",
			"Lifecycle Apply",
			"Lifecycle Demote",
			"Lifecycle Promote",
			"Link To Folder"
	};

	public static String[] folderSystemWorkflow = new String[] {
			"Config",
			"Flow",
			"Images",
			"Integration",
			"Sample"
	};
	
	public static String[] expectedRelationTypes = new String[] {
		"bpd_activity_template",
		"dm_wf_package_form",
		"dm_xfm_form_baseform",
		"dm_xfm_form_schema"
	};

	/**
	 * Matched against dm_job object names. expectedTypes below is matched against the name column
	 * of dm_type.
	 */
	public static String[] expectedJobs = new String[] {
		"dm_QmThresholdNotification",
		"dm_WFCheckPoint",
		"dm_WFPublishEvents",
		"dm_QmPriorityAging",
		"dm_QmPriorityNotification",
		"dm_WFReporting",
		"dm_WFSuspendTimer"
	};
	

	public static String[] expectedTypes = new String[] {
		"bpm_cutoff"
	};
	
	public static void main(String[] args) throws DfException {
		
		// Printed before the argument check, so it appears even when usage is shown next.
		System.out.println("expectedModules = " + expectedModules.length);
		// Arguments after the third are ignored. With fewer than three, main prints usage and ends
		// the JVM with status 1 before any connection is tried.
		if(args.length<3){
			System.out.println("Usage: CheckBPSModules <docbasename> <username> <password>");
			System.out.println("example:  BPM_Inbound_D6 tuser1 tuser1");
			System.exit(1);
		}
		String docbaseName = args[0];
		String userName = args[1];
		String password = args[2];
		System.out.println("Connecting to docbase: " + docbaseName);

		System.out.println("Checking objects from docbase...");
		IDfSessionManager sMgr = DocbaseUtils
		.createIDfSessionManager(docbaseName, userName, password);
		// One session serves every query, and it is released only at the end of main, after all
		// checks have run.
		IDfSession session = sMgr.getSession(docbaseName);

		assertList(expectedMethods, getInstalledMethods(session, VerificationType.Docbase), "Method");
		assertList(expectedModules, getInstalledModules(session, VerificationType.Docbase), "Modules");		
		assertList(integrationActivityTemplates, getInstalledActivityTemplates(session),
				"Integration - Activity Templates");
		assertList(csActivityTemplates, getInstalledCSActivityTemplates(session),
				"Content Services - Activity Templates");
		assertList(folderSystemWorkflow, getInstalledSystemWorkflowFolders(session, VerificationType.Docbase), "System/Workflow");
		assertList(expectedRelationTypes, getInstalledRelationTypes(session), "Relation types");
		assertList(expectedJobs, getInstalledJobs(session), "Jobs");
		assertList(expectedTypes, getInstalledTypes(session), "Object Types");

		System.out.println("Checking objects from docapp...");
		
		// The second pass narrows methods and modules to those registered as application objects
		// of the BPM dm_application. A name present in the repository but not owned by that
		// application is reported missing here, even though the first pass found it.
		assertList(expectedMethods, getInstalledMethods(session, VerificationType.Docapp), "Method");
		assertList(expectedModules, getInstalledModules(session, VerificationType.Docapp), "Modules");		
		
		sMgr.release(session);
	}
	
	/**
	 * Reports rather than asserts. Each expected name is looked up with List.contains, which uses
	 * String equality and so is case-sensitive, and misses are collected in array order. For
	 * example, if dm_type has no row named bpm_cutoff, the Object Types check prints that 1 name
	 * is not installed, followed by bpm_cutoff. Extra installed names are never reported.
	 */
	private static void assertList(String[] expectedNames, List<String> actualNames, String messageType) throws DfException {
		System.out.println("Verifying " + messageType + "...");
		List notListed = new ArrayList();
		boolean allInstalled = true;
		for(String expected : expectedNames){
			if(!actualNames.contains(expected)){
				allInstalled = false;
				notListed.add(expected);
			}
		}
		if(allInstalled){
			System.out.println("Query Result: All the required " + messageType + " for BPM is present" );
		} else {
			System.out.println("Query Result: The following " + notListed.size() + " are the list of " + messageType + " not installed:");
			for(Object notListedName : notListed){
				System.out.println((String)notListedName);
			}
		}
		System.out.println("---------------------------");
	}
	
	private static List<String> getInstalledMethods(IDfSession session, VerificationType type) throws DfException {
		IDfQuery query = new DfQuery();
		String suffix = "";
		if(type == VerificationType.Docapp){
			// The subquery keeps only objects whose id is listed as an application_object_id of a
			// dm_application named BPM. With the empty suffix, every dm_method row is returned.
			suffix = " where r_object_id in (select application_object_id from dm_application where r_object_id in (select r_object_id from dm_application where object_name = 'BPM'))";
		}
		query.setDQL("select object_name from dm_method" + suffix);
		IDfCollection coll = 
			query.execute(session, IDfQuery.DF_READ_QUERY); 
		List methods = new ArrayList();
		// Names are kept in the order the query returns them. Duplicates stay in the list, which
		// does not change the contains check in assertList.
		while (coll.next()) {
			String methodName = coll.getString("object_name");
			methods.add(methodName);
		}
		// The collection is closed once every row is read, before the next query uses the same
		// session.
		coll.close();
		return methods;
	}
	
	private static List<String> getInstalledModules(IDfSession session, VerificationType type) throws DfException {
		IDfQuery query = new DfQuery();
		String suffix = "";
		if(type == VerificationType.Docapp){
			suffix = " where r_object_id in (select application_object_id from dm_application where r_object_id in (select r_object_id from dm_application where object_name = 'BPM'))";
		}
		query
				.setDQL("select object_name from dmc_module" + suffix);
		IDfCollection coll = 
			query.execute(session, IDfQuery.DF_READ_QUERY); 
		List modules = new ArrayList();
		while (coll.next()) {
			String moduleName = coll.getString("object_name");
			modules.add(moduleName);
		}
		coll.close();
		return modules;
	}

	private static List<String> getInstalledActivityTemplates(IDfSession session) throws DfException {
		IDfQuery query = new DfQuery();
		// Matches activities linked to the exact Integration folder path, so activities in its
		// subfolders do not match.
		query
				.setDQL("select r_object_id, object_name from dm_activity where any i_folder_id in (select r_object_id from dm_folder where any r_folder_path = '/System/Workflow/Activity Templates/Integration') ");
		IDfCollection coll = 
			query.execute(session, IDfQuery.DF_READ_QUERY); 
		List activityTemplates = new ArrayList();
		while (coll.next()) {
			String activityName = coll.getString("object_name");
			activityTemplates.add(activityName);
		}
		coll.close();
		return activityTemplates;
	}

	private static List<String> getInstalledCSActivityTemplates(IDfSession session) throws DfException {
		IDfQuery query = new DfQuery();
		query
				.setDQL("select r_object_id, object_name from dm_activity where any i_folder_id in (select r_object_id from dm_folder where any r_folder_path = '/System/Workflow/Activity Templates/Content Services')");
		IDfCollection coll = 
			query.execute(session, IDfQuery.DF_READ_QUERY); 
		List activityTemplates = new ArrayList();
		while (coll.next()) {
			String activityName = coll.getString("object_name");
			activityTemplates.add(activityName);
		}
		coll.close();
		return activityTemplates;
	}
	
	private static List<String> getInstalledSystemWorkflowFolders(IDfSession session, VerificationType type) throws DfException {
		IDfQuery query = new DfQuery();
		String suffix = "";
		if(type == VerificationType.Docapp){
			// Begins with "and" rather than "where" because the base query already has a where
			// clause.
			suffix = " and r_object_id in (select application_object_id from dm_application where r_object_id in (select r_object_id from dm_application where object_name = 'BPM'))";
		}
		query
				.setDQL("select object_name from dm_folder where any r_folder_path like '/System/Workflow/%'" + suffix);
		IDfCollection coll = 
			query.execute(session, IDfQuery.DF_READ_QUERY); 
		List folders = new ArrayList();
		while (coll.next()) {
			String folderName = coll.getString("object_name");
			folders.add(folderName);
		}
		coll.close();
		return folders;
	}
	
	private static List<String> getInstalledRelationTypes(IDfSession session) throws DfException {
		IDfQuery query = new DfQuery();
		query
				.setDQL("select relation_name from dm_relation_type");
		IDfCollection coll = 
			query.execute(session, IDfQuery.DF_READ_QUERY);
		List relationTypes = new ArrayList();
		while (coll.next()) {
			String relationName = coll.getString("relation_name");
			relationTypes.add(relationName);
		}
		coll.close();
		return relationTypes;
	}
	
	private static List<String> getInstalledJobs(IDfSession session) throws DfException {
		IDfQuery query = new DfQuery();
		query
				.setDQL("select r_object_id, object_name from dm_job");
		IDfCollection coll = 
			query.execute(session, IDfQuery.DF_READ_QUERY); 
		List jobs = new ArrayList();
		while (coll.next()) {
			String jobName = coll.getString("object_name");
			jobs.add(jobName);
		}
		coll.close();
		return jobs;
	}
	
	private static List<String> getInstalledTypes(IDfSession session) throws DfException {
		IDfQuery query = new DfQuery();
		query
				.setDQL("select r_object_id, name from dm_type");
		IDfCollection coll = 
			query.execute(session, IDfQuery.DF_READ_QUERY); 
		List types = new ArrayList();
		while (coll.next()) {
			String typeName = coll.getString("name");
			types.add(typeName);
		}
		coll.close();
		return types;
	}
	

}
