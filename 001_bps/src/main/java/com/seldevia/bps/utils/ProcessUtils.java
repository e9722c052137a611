/*
 * Static helpers for a process engine's workflow layer: finding, creating and completing workflows
 * and work items, resolving correlated workflows, building form instances, and assembling the set
 * of inbound receive-activity listeners. getAllReceiveActivityInfo drives the listener path. It
 * runs the activity query from getActivityList, turns each row into a ReceiveActivityInfo through
 * createReceiveActivityInfo, and groups the results by ListenerKey. The only shared state is the
 * cached HA query fragment held in instanceListenerStateTableQuery. Every query here closes its
 * IDfCollection in a finally block so that cursors are released even when reading fails.
 */
package com.seldevia.bps.utils;

import com.seldevia.bpm.IDfWorkflowEx;
import com.seldevia.bpm.IDfWorkitemEx;
import com.seldevia.bps.ServiceDefinition;
import com.seldevia.bps.ServiceDefinitionConfigError;
import com.seldevia.bps.ServiceDefinitionDAO;
import com.seldevia.bps.inbound.ActivityProcessingInfo;
import com.seldevia.bps.inbound.GlobalListenerKeyStore;
import com.seldevia.bps.inbound.ListenerInfo;
import com.seldevia.bps.inbound.ListenerKey;
import com.seldevia.bps.inbound.NoWorkflowFoundException;
import com.seldevia.bps.inbound.ReceiveActivityAction;
import com.seldevia.bps.inbound.ReceiveActivityInfo;
import com.seldevia.bps.inbound.TooManyWorkflowsFoundException;
import com.seldevia.bps.inbound.utils.ConfigurationComparatorUtils;
import com.seldevia.bps.mapper.PackageInfo;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfActivity;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfProcess;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfWorkflow;
import com.seldevia.fc.client.IDfWorkitem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfId;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ProcessUtils {
	public static final String INPUT_PORT = "INPUT";
	public static final String INPUT_PORT_NAME = "Input:0";

	/**
	 * Private so the class, which holds only static members, cannot be instantiated.
	 */
	private ProcessUtils() {
	}

	/**
	 * Set on the first call to getQueryStringFromListenerTable and returned as-is on every later
	 * call; the instance name given on that first call stays embedded in it.
	 */
	private static String instanceListenerStateTableQuery = null;

	public static void completeWorkitem(IDfWorkitem workItem)
			throws DfException {
		// a dormant work item has to be acquired before it can be completed
		if (workItem.getRuntimeState() == 0) {
			workItem.acquire();
		}
		workItem.complete();
	}

	/**
	 * Reads the activity's package metadata into PackageInfo objects, throwing a RuntimeException
	 * up front when the session is null or the activity id is null or empty.
	 */
	public static PackageInfo[] getAllPackageForActivityID(IDfSession session,
			String paramActivityID) throws DfException {
		if (session == null) {
			throw new RuntimeException("Session manager is null");
		}		
		if (paramActivityID == null || paramActivityID.equals("")) {
			throw new RuntimeException("ActivityID is null");
		}		
		// Keyed by package name, so a repeated name keeps only the last row read, and the returned
		// array follows HashMap order rather than metadata order.
		Map<String, PackageInfo> packageNameToType = new HashMap<String, PackageInfo>();
		IDfId activityID = new DfId(paramActivityID);
		IDfActivity activityObj =(IDfActivity) session.getObject(activityID);
		IDfCollection col = activityObj.getPackagesMetaData();
		try {
		while (col.next()) {
			String packageName = col.getString("r_package_name");
			String packageType = col.getString("r_package_type");
			int packageFlag = col.getInt("r_package_flag");
			packageNameToType.put(packageName, new PackageInfo(packageName,
					packageType, packageFlag));
		}
		} finally {
			if (col != null) { col.close(); }
		}
		
		return packageNameToType.values().toArray(new PackageInfo[packageNameToType.values().size()]);
				
	}
	
	
	/**
	 * Returns the dormant work item of this workflow for the given activity definition, or null
	 * when findWorkItem finds none.
	 */
	public static IDfWorkitemEx getWorkItem(IDfWorkflow workflow,
			String activityID) throws DfException {

		String workitemID = findWorkItem(workflow, activityID);
		if (workitemID == null) {
			return null;
		}
	
		return (IDfWorkitemEx) workflow.getSession().getObject(
				new DfId(workitemID));
	}

	/**
	 * Builds a new dm_workflow object that is not saved here. Its process id and initiate activity
	 * name come from the receive activity in the processing info, so the caller must persist and
	 * start it.
	 */
	public static IDfWorkflowEx createWorkflow(
			ActivityProcessingInfo activityProcessingInfo, IDfSession session)
			throws DfException {
		IDfId objProcessID = new DfId(activityProcessingInfo
				.getReceiveActivityInfo().getProcessId());
		IDfWorkflowEx workflow = (IDfWorkflowEx) session
				.newObject("dm_workflow");

		IDfActivity initActivity = (IDfActivity) session
				.getObject(new DfId(activityProcessingInfo
						.getReceiveActivityInfo().getActivityId()));

		workflow.setProcessId(objProcessID);
		// The workflow is told which activity to start with by that activity's object name, not
		// its id, which is why the activity object is loaded first.
		workflow.setInitiateAct(initActivity.getObjectName());
		return workflow;
	}

	/**
	 * Looks up the single workflow whose correlation_identifier equals the given value, or returns
	 * null for a null or empty value.
	 */
	public static IDfWorkflow getWorkflow(IDfSession session, String correlationId) throws DfException {

		if(StringUtils.isEmpty(correlationId)){
			return null;
		}
		// Single quotes are doubled so the value stays one DQL string literal; for example a'b
		// becomes 'a''b'.
		String qualification = "dm_workflow where correlation_identifier = '"+correlationId.replace("'", "''")+"'";
		
		return (IDfWorkflow) session.getObjectByQualification(qualification);
	}
	
	/**
	 * Returns the r_object_id of the first row whose workflow and activity definition match and
	 * whose runtime state is 0, or null when there are no rows. With several matches, whichever
	 * row the query returns first wins.
	 */
	private static String findWorkItem(IDfWorkflow workflow, String activityID)
			throws DfException {
		IDfCollection col = null;
		try {
			StringBuilder queryString = new StringBuilder("");
			queryString.append("select r_object_id from dmi_workitem");
			queryString.append(" where");
			queryString.append(" r_workflow_id='")
					.append(workflow.getObjectId().toString()).append("'");
			queryString.append(" and r_runtime_state = 0");
			queryString.append(" and r_act_def_id = '").append(activityID)
					.append("'");

			IDfQuery query = new DfQuery();
			query.setDQL(queryString.toString());
			col = query.execute(workflow.getSession(), IDfQuery.DF_READ_QUERY);
			if (col.next()) {
				return col.getString("r_object_id");
			}
		} finally {
			if (col != null) {
				col.close();
			}
		}
		return null;
	}

	/**
	 * Builds the map from each listener configuration to the receive activities that share it. An
	 * activity's cached info from currList is reused when it is still up to date. Configurations
	 * claimed by two unrelated activities, or already held in another repository, are dropped.
	 */
	public static Map<ListenerKey, List<ReceiveActivityInfo>> getAllReceiveActivityInfo(
			IDfSession session, String instanceName, boolean isHAEnabled,
			Map<ListenerKey, ListenerInfo> currList) throws DfException {
		
		assert(session != null && instanceName != null);
		Map<ListenerKey, List<ReceiveActivityInfo>> recActivityInfoMap = new HashMap<ListenerKey, List<ReceiveActivityInfo>>();
		List<ListenerKey> tobeRemovedListenerConfigs = new ArrayList<ListenerKey>();

		// A copy of currList is used, or an empty map when it is null, because
		// createReceiveActivityInfo calls keySet on it and would fail on null.
		Map<ListenerKey, ListenerInfo> listenerToInfoMap = (currList != null ? new HashMap<ListenerKey, ListenerInfo>(
				currList) : Collections
				.<ListenerKey, ListenerInfo> emptyMap());
		IDfCollection col = getActivityList(session, instanceName, isHAEnabled);
		try {
			// Rows arrive ordered by process id descending, one per activity, so the first row
			// seen for a configuration decides which process owns that key.
			while (col.next()) {
				String activityId = null;
				try {
					ReceiveActivityInfo recActivityInfo = createReceiveActivityInfo(
							col, session, listenerToInfoMap);
					// a null value indicates that this is an initiate
					// activity and not a current version of a process
					if (recActivityInfo != null) {
						String processChronicleId = recActivityInfo
								.getProcessChronicleId();
						String processId = recActivityInfo.getProcessId();
						activityId = recActivityInfo.getActivityId();
						// Two activities get equal keys when their configuration parameters,
						// reduced by the comparator map, and their runtime module name are the
						// same.
						ListenerKey uniqueListenerKey = new ListenerKey(
								ConfigurationComparatorUtils
										.getComparatorMap(recActivityInfo
												.getServiceDef()
												.getConfigParams()),
								recActivityInfo.getServiceDef()
										.getRuntimeModuleName());

						if (recActivityInfoMap
								.containsKey(uniqueListenerKey)) {
							
							List<ReceiveActivityInfo> activityInfoList = recActivityInfoMap
									.get(uniqueListenerKey);
							ReceiveActivityInfo info = activityInfoList.get(0);
							
							// Only another version of the same process (same chronicle id,
							// different process id) may share the key. Two activities of the same
							// process version with equal configuration do not count, and they fall
							// into the conflict branch.
							if (isVersionsOfSameProcess(info.getProcessId(),
									info.getProcessChronicleId(), processId,
									processChronicleId)) {
								// add to the list for the same key (i.e. same config), and the
								// activity id to the key stored in the map
								activityInfoList.add(recActivityInfo);
								// The key in hand is a new object equal to the stored one. The
								// loop finds the stored instance so that the activity id is added
								// to the key the map actually holds.
								for (ListenerKey storedKey : recActivityInfoMap.keySet()) {
									if (storedKey.equals(uniqueListenerKey)) {
										storedKey.addActivityID(activityId);
									}
								}
							}

							else {
								// another activity in this repository already uses the same
								// configuration, so the listener is dropped
								String processName = recActivityInfo.getProcessName();
								String activityName = recActivityInfo.getActivityName();
								DfLogger.error(
										null,
										"Not adding listener end point for processName - {0}: processId - {1} activityName - {2} : " +
										"activityId - {3} because another listener with same configuration is present in the repository - {4}",
										new String[] { processName, processId, activityName, activityId, session.getDocbaseName()}, null);
								
								// The key stays in the map until the loop ends, so later rows with
								// the same configuration also land here. The removal pass
								// afterward then drops every activity under that key, including
								// the first one.
								tobeRemovedListenerConfigs.add(uniqueListenerKey);
								continue;
							}
						} else {
							// to see if listener of same configuration has
							// already been added to the GlobalListenerKeyStore
							if (GlobalListenerKeyStore.getInstance().isListenerKeyPresent(uniqueListenerKey)) {
								// disable the listener from being added
								String processName = recActivityInfo.getProcessName();
								String activityName = recActivityInfo.getActivityName();
								DfLogger.error(
										null,
										"Not adding listener end point for processName - {0}: processId - {1} : activityName - {2} :" +
										" activityId - {3}: repository - {4} because another listener with same configuration is present in another repository",
										new String[] { processName, processId, activityName, activityId, session.getDocbaseName()}, null);
																
								tobeRemovedListenerConfigs.add(uniqueListenerKey);
								
								continue;
							} else {

								List<ReceiveActivityInfo> activityInfoList = new ArrayList<ReceiveActivityInfo>();
								activityInfoList.add(recActivityInfo);
								// The activity id is recorded on the key before it becomes a map
								// key. getMatchingListenerKey later finds cached info through
								// these ids.
								uniqueListenerKey.addActivityID(activityId);
								recActivityInfoMap.put(uniqueListenerKey,
										activityInfoList);
							}
						}
					}
				} catch (Throwable ex) {
					// Any failure while reading a row stops the whole scan. The message carries
					// the activity id only when the failure came after createReceiveActivityInfo
					// returned; otherwise it shows null.
					throw new RuntimeException(
							"Error in reading receive activity configuration information for activity "
									+ activityId, ex);
				}
			}
		} finally {
			if (col != null) {
				col.close();
			}
		}
		
		// Drops each conflicting configuration in one pass after the cursor is closed. A key
		// listed twice is removed once, because the second lookup returns null.
		for (ListenerKey lsnrConfig : tobeRemovedListenerConfigs) {
			List<ReceiveActivityInfo> activityInfoList = recActivityInfoMap.get(lsnrConfig);
			if (activityInfoList != null && !activityInfoList.isEmpty()) {
				ReceiveActivityInfo recActivityInfo = activityInfoList.get(0);
				String processName = recActivityInfo.getProcessName();
				String activityName = recActivityInfo.getActivityName();
				
				DfLogger.error(
						null,
						"Removing listener end point for processName - {0}: activityName - {1}  because another " +
						"listener with same configuration is detected",
						new String[] {  processName, activityName }, null);
				
				System.out.println("Removing listener end point for processName: " + processName + " activityName: " + activityName);
				
				recActivityInfoMap.remove(lsnrConfig);
			}
		}
		
		
		return recActivityInfoMap;
	}

	/**
	 * True only for two different process objects in the same version chain. For example, ids A
	 * and B with chronicle C are versions, but ids A and A are not.
	 */
	private static boolean isVersionsOfSameProcess(String priorProcessId,
			String priorChronicleId, String processId, String processChronicleId) {
		return (priorChronicleId.equals(processChronicleId) && !priorProcessId
				.equals(processId));
	}

	/**
	 * Selects one row per activity definition of every process version (the (ALL) form includes
	 * non-current versions) where both process and activity have definition state 2 and the
	 * activity's exec subtype is 1 or 2. ENABLE(ROW_BASED) splits the repeating r_act_def_id into
	 * separate rows.
	 */
	private static IDfCollection getActivityList(IDfSession session,
			String instanceName, boolean isHAEnabled) throws DfException {
		StringBuffer query = new StringBuffer("");
		query.append("select p.r_object_id as process_id, p.i_chronicle_id as process_chronicle_id, p.object_name as process_name,");
		query.append("p.r_act_def_id as activity_id, p.r_act_name as activity_name, a.exec_subtype as exec_sub_type, a.r_modify_date ");
		query.append(" from dm_process(ALL) p, dm_activity a ");
		// With HA on, the listener table is joined in and filtered so that only listeners assigned
		// to this instance are returned.
		if (isHAEnabled) {
			query.append(" ,dmc_bps_listener l");
		}
		query.append(" where ");
		query.append(" p.r_definition_state = 2 ");
		query.append(" and any p.r_act_def_id = a.r_object_id ");
		query.append(" and a.r_definition_state = 2  ");
		query.append(" and (a.exec_subtype = 1 or a.exec_subtype = 2) ");
		if (isHAEnabled) {
			query.append(" and ");
			query.append(getQueryStringFromListenerTable(instanceName));
		}
		query.append(" ORDER BY p.r_object_id DESC");
		query.append(" ENABLE(ROW_BASED)");
		return DocbaseUtils.executeQuery(session, query.toString(), IDfQuery.DF_READ_QUERY);
	}

	/**
	 * Matches a listener row for the activity when one of four conditions holds. It has no active
	 * instance and is preferred for this instance or for none. It is active here and preferred
	 * here or nowhere. It is active here while its preferred instance is another one that is not
	 * ready. Or it runs in all instances.
	 */
	private static String getQueryStringFromListenerTable(String instanceName) {
		if (instanceListenerStateTableQuery == null) {
			StringBuilder builder = new StringBuilder();
			builder.append(" p.r_act_def_id = l.listener_act_id ")
					.append(" and ( ")

					.append(" (l.active_instance IS NULLSTRING AND (preferred_instance='").append(instanceName).append("'")
					.append(" OR preferred_instance IS NULLSTRING)) ")

					.append(" OR (l.active_instance = '").append(instanceName).append("'")
					.append(" AND (preferred_instance='").append(instanceName).append("' ")
					.append(" OR preferred_instance IS NULLSTRING)) ")

					.append(" OR (l.active_instance = '").append(instanceName).append("'")
					.append(" AND preferred_instance <> '").append(instanceName).append("'")
					.append(" AND is_preferred_ready = false) ")

					.append(" OR (l.run_in_all_instances = true) ")

					.append(" ) ");
			instanceListenerStateTableQuery = builder.toString();
		}

		return instanceListenerStateTableQuery;
	}

	/**
	 * Loads a ReceiveActivityInfo directly from the repository objects with no cache check,
	 * deriving the action from the activity's exec subtype the same way createReceiveActivityInfo
	 * does.
	 */
	public static ReceiveActivityInfo getActivity(IDfSession session,
			String processID, String activityID) throws DfException,
			ServiceDefinitionConfigError {
		IDfProcess processObj = (IDfProcess) session.getObject(new DfId(
				processID));
		IDfActivity actObj = (IDfActivity) session
				.getObject(new DfId(activityID));

		int exec_sub_type = actObj.getExecSubtype();

		ServiceDefinition serviceDef = ProcessUtils
				.getServiceDefinitionForActivity(session, actObj);

		Date lastModfied = actObj.getTime("r_modify_date").getDate();
		Date processLastModified = processObj.getTime("r_modify_date")
				.getDate();
		// Subtype 2 starts a new process instance. Any other value, including 1 from the listener
		// query, completes an existing work item.
		ReceiveActivityAction action = (exec_sub_type == 2 ? ReceiveActivityAction.INITIATE_PROCESS_INSTANCE
				: ReceiveActivityAction.COMPLETE_WORKITEM);
		return new ReceiveActivityInfo(processID, processObj.getChronicleId()
				.toString(), processObj.getObjectName(), activityID, actObj
				.getObjectName(), action, serviceDef, lastModfied,
				processLastModified);
	}

	/**
	 * Turns one row of the activity query into a ReceiveActivityInfo, reusing the entry cached in
	 * currList unless the activity or process changed since. It returns null for an initiate
	 * activity whose process version is not CURRENT.
	 */
	public static ReceiveActivityInfo createReceiveActivityInfo(
			IDfCollection col, IDfSession session,
			Map<ListenerKey, ListenerInfo> currList) throws DfException,
			ServiceDefinitionConfigError {

		String activityID = col.getString("activity_id");
		String activityName = col.getString("activity_name");
		String processID = col.getString("process_id");
		String processChronicleId = col.getString("process_chronicle_id");
		String processName = col.getString("process_name");
		int exec_sub_type = col.getInt("exec_sub_type");

		IDfProcess process = (IDfProcess) session.getObject(new DfId(processID));

		Date lastModfied = col.getTime("r_modify_date").getDate();
		Date processLastModified = process.getTime("r_modify_date").getDate();

		// Do not add any listener configuration for an Initiate Activity if
		// the process is not the current version
		if (exec_sub_type == 2
				&& process.getAllRepeatingStrings("r_version_label", ":")
						.indexOf("CURRENT") <= -1) {
			DfLogger.warn(
					null,
					"Not adding listener end point for processName - {0}: processId - {1} activityName - {2} : activityId - {3} because the " +
					"activity is an Inbound Initiate activity and not the CURRENT version of the process.",
					new String[] { processName, processID, activityName, activityID }, null);
			
			System.out.println("Not adding listener end point for processName: " + processName
	                + " activityName: " + activityName + " processId: " + processID + " activityId: " + activityID
	                + " becuase it is an Inbound Initiate activity and not the CURRENT version");
			return null;
		}

		ReceiveActivityInfo recActivityInfo = null;

		// Finds the cached info through the key that already lists this activity id. If no key
		// does, or the key has no ListenerInfo, a fresh object is built.
		ListenerKey key = getMatchingListenerKey(currList.keySet(), activityID);
		if (key != null && currList.get(key) != null) {
			recActivityInfo = currList.get(key).getRecActInfo(activityID);
		}
		// reload the info when there is none cached or the activity or
		// process was modified after it was cached
		if (recActivityInfo == null
				|| lastModfied.compareTo(recActivityInfo.getLastModified()) > 0
				|| processLastModified.compareTo(recActivityInfo
						.getProcessLastModified()) > 0) {

			IDfActivity actObj = (IDfActivity) session
					.getObject(new DfId(activityID));
			ServiceDefinition serviceDef = ProcessUtils
					.getServiceDefinitionForActivity(session, actObj);

			ReceiveActivityAction action = (exec_sub_type == 2 ? ReceiveActivityAction.INITIATE_PROCESS_INSTANCE
					: ReceiveActivityAction.COMPLETE_WORKITEM);
			recActivityInfo = new ReceiveActivityInfo(processID,
					processChronicleId, processName, activityID, activityName,
					action, serviceDef, lastModfied, processLastModified);
		}
		return recActivityInfo;
	}

	/**
	 * Returns the first key in iteration order whose activity ids contain the given one, or null.
	 * Because the set comes from a HashMap, the order is not fixed.
	 */
	private static ListenerKey getMatchingListenerKey(Set<ListenerKey> keys, String activityID){
		for(ListenerKey key: keys){
			if(key.containsActivity(activityID)){
				return key;
			}
		}
		return null;
	}

	/**
	 * Parses the activity's content stream into a ServiceDefinition without a session, throwing a
	 * RuntimeException when the activity has no content.
	 */
	private static ServiceDefinition getServiceDefinitionForActivity(
			 IDfActivity actObj)
			throws DfException, ServiceDefinitionConfigError {

		ServiceDefinitionDAO serviceDefDAO = new ServiceDefinitionDAO();
		InputStream is = actObj.getContent();
		if(is == null){
			throw new RuntimeException("Content is null");
		}	
		return serviceDefDAO.load(is);		
	}
	
	/**
	 * Same as the one-argument form, but hands the session to the DAO while loading. Both
	 * getActivity and createReceiveActivityInfo use this form.
	 */
	private static ServiceDefinition getServiceDefinitionForActivity(
			IDfSession session, IDfActivity actObj)
			throws DfException, ServiceDefinitionConfigError {

		ServiceDefinitionDAO serviceDefDAO = new ServiceDefinitionDAO();
		InputStream is = actObj.getContent();
		if(is == null){
			throw new RuntimeException("Content is null");
		}
	
		return serviceDefDAO.load(session, is);		
		
	}


	/**
	 * Runs a caller-supplied DQL query that must return a workflow_id column, and resolves it to
	 * exactly one workflow. No rows throws NoWorkflowFoundException. One row is returned directly.
	 * Several rows are narrowed to those not in runtime state 4.
	 */
	@SuppressWarnings("unchecked")
	public static IDfWorkflow getWorkflowFromCorrelation(IDfSession session,
			String correlationQuery) throws Exception {
		DfLogger.debug(null,
				"Running correlation query {0}",
				new String[] { correlationQuery }, null);
		IDfCollection coll = null;
		List<String> workflowIDs = new ArrayList<String>();
		List<String> workflowIdsNotInTerminatedState = null;
		IDfQuery query = new DfQuery();
		query.setDQL(correlationQuery);
		IDfId workflowID;
		try {
			coll = query.execute(session, IDfQuery.DF_READ_QUERY);

			while (coll.next()) {
				workflowIDs.add(coll.getString("workflow_id"));
			}
		} catch (DfException dfe) {
			// The failing query is logged before the original exception is rethrown unchanged.
			DfLogger.error(null,
					"Error in running correlation query {0}:",
					new String[] { correlationQuery }, null);
			throw dfe;
		} finally {
			if (coll != null) {
				coll.close();
			}
		}
		if (workflowIDs.size() == 0) {
			throw new NoWorkflowFoundException();
		} else if (workflowIDs.size() > 1) {		
			workflowIdsNotInTerminatedState = getWorkflowIdsNotInTerminatedState(
					session, workflowIDs);
			
			if (workflowIdsNotInTerminatedState.size() > 1) {
				throw new TooManyWorkflowsFoundException(
						"Many workflows matched correlation criteria",
						workflowIdsNotInTerminatedState
								.toArray(new String[workflowIdsNotInTerminatedState
										.size()]));
			}
		}

		// A single match is returned even if it is in runtime state 4; only multiple matches are
		// filtered. For example, three ids with two in state 4 yield the remaining one, and three
		// ids all in state 4 yield null.
		if(workflowIDs.size() == 1){
			workflowID = new DfId(workflowIDs.get(0));
			return (IDfWorkflow) session.getObject(workflowID);
		} else if(workflowIdsNotInTerminatedState != null && workflowIdsNotInTerminatedState.size() ==1){
			workflowID = new DfId(workflowIdsNotInTerminatedState.get(0));
			return (IDfWorkflow) session.getObject(workflowID);
		} else {
			return null;
		}
	}

	/**
	 * Filters the given ids to those whose workflow runtime state is not 4, using one IN query. It
	 * is only called with two or more ids, so the IN list is never empty.
	 */
	@SuppressWarnings("unchecked")
	private static List<String> getWorkflowIdsNotInTerminatedState(
			IDfSession session, List<String> workflowIds) throws DfException {
		IDfQuery query = new DfQuery();
		String qry = new StringBuilder()
				.append("select r_object_id from dm_workflow where r_object_id IN (")
				.append(getQuotedIds(workflowIds))
				.append(") and r_runtime_state <> ").append(4).toString();
		query.setDQL(qry);

		IDfCollection coll = null;
		List<String> workflowIdsNotInTerminatedState = new ArrayList<String>();
		try {
			coll = query.execute(session, IDfQuery.DF_READ_QUERY);
			while (coll.next()) {
				workflowIdsNotInTerminatedState.add(coll
						.getString("r_object_id"));
			}
		} finally {
			if (coll != null) {
				coll.close();
			}
		}
		return workflowIdsNotInTerminatedState;
	}


	/**
	 * A package of type dm_xfm_form whose activity package metadata names a form template
	 * (r_package_id) gets a new form instance of that template. Null for any other package, and
	 * when there is no activity.
	 */
	public static IDfPersistentObject createFormInstanceForPackageIfNeeded(IDfSession session,
			String activityId, String packageName) throws DfException {
		// An empty activity id returns before the session is touched.
		if (StringUtils.isEmpty(activityId)) {
			return null;
		}
		String templateId = null;
		IDfActivity activityObj = (IDfActivity) session.getObject(new DfId(activityId));
		IDfCollection col = activityObj.getPackagesMetaData();
		try {
			// Every row is scanned, so when several rows match the package name with type
			// dm_xfm_form, the r_package_id of the last one is used.
			while (col.next()) {
				if (packageName.equals(col.getString("r_package_name"))
						&& "dm_xfm_form".equals(col.getString("r_package_type"))) {
					templateId = col.getString("r_package_id");
				}
			}
		} finally {
			col.close();
		}
		// A present but null object id in the metadata counts as no template, as does an empty
		// string.
		if (StringUtils.isEmpty(templateId) || new DfId(templateId).isNull()) {
			return null;
		}
		// The new instance is always placed in the fixed processing-form folder, whatever the
		// template's own location.
		return createFormInstance(session, templateId, "/System/Workflow/Processing Form");
	}

	/**
	 * The id of the form template (a dm_xfm_form with a template_type) of that name, or null.
	 */
	public static String getFormTemplateIDFromName(IDfSession session, String formTemplateName)
			throws DfException {
		// Quotes in the name are doubled as in getWorkflow. The template_type condition limits the
		// match to templates, not form instances that share the name.
		IDfPersistentObject template = session.getObjectByQualification("dm_xfm_form where object_name = '"
				+ formTemplateName.replace("'", "''") + "' and template_type is not nullstring");
		return (template == null) ? null : template.getObjectId().toString();
	}

	/**
	 * A new, unsaved form instance of the template, named like it and linked into the folder.
	 * Its content is written through the form service.
	 */
	public static IDfPersistentObject createFormInstance(IDfSession session, String formTemplateId,
			String folderPath) throws DfException {
		// Only the template's name is copied. The instance is a new object linked to the folder
		// but not saved, so the caller must save it.
		IDfSysObject template = (IDfSysObject) session.getObject(new DfId(formTemplateId));
		IDfSysObject instance = (IDfSysObject) session.newObject("dm_xfm_form");
		instance.setObjectName(template.getObjectName());
		instance.link(folderPath);
		return instance;
	}

	/**
	 * Wraps each id in single quotes and separates them with commas, for use in a DQL IN list. For
	 * example, ["a","b"] gives 'a','b', and an empty list gives an empty string.
	 */
	public static String getQuotedIds(List<String> ids) {
		StringBuffer buf = new StringBuffer();
		int index = 0;
		for (String id : ids) {
			buf.append("'");
			buf.append(id);
			buf.append("'");

			// A comma is written after every id except the last, tracked by position because the
			// list is iterated without an index.
			if (index < ids.size() - 1) {
				buf.append(",");
			}
			index++;
		}
		return buf.toString();
	}
}
