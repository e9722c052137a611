package com.seldevia.bps.inbound.utils;

import com.seldevia.bpm.IDfActivityEx;
import com.seldevia.bpm.IDfProcessEx;
import com.seldevia.bps.ServiceDefinition;
import com.seldevia.bps.ServiceDefinitionConfigError;
import com.seldevia.bps.ServiceDefinitionDAO;
import com.seldevia.bps.inbound.ReceiveActivityAction;
import com.seldevia.bps.inbound.ReceiveActivityInfo;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public class ReceiveActivityUtils
{
	/**
	 * Default constructor.
	 */
	private ReceiveActivityUtils()
	{

	}

	/**
	 * Creates {@link ReceiveActivityInfo} from the given arguments
	 * 
	 * @param session the Docbase session
	 * @param processName the name of the process
	 * @param activityName the name of the activity in the process
	 * @return {@link ReceiveActivityInfo} containing the information from the given arguments
	 * @throws DfException
	 * @throws ServiceDefinitionConfigError
	 */
	public static ReceiveActivityInfo createReceiveActInfo(final IDfSession session, final String processName, final String activityName)
			throws DfException, ServiceDefinitionConfigError
	{
		// single quotes are doubled so the name stays inside the DQL string literal
		final IDfProcessEx process = (IDfProcessEx) session.getObjectByQualification("dm_process where object_name='"
				+ String.valueOf(processName).replace("'", "''") + "'");
		// The process is looked up by name alone, so if several dm_process objects share the name
		// the one returned is whichever the qualification query yields first.
		final IDfId activityId = process.getActivityIdByName(activityName);
		final IDfActivityEx activity = (IDfActivityEx) session.getObject(activityId);

		final ServiceDefinitionDAO servDefDAO = new ServiceDefinitionDAO();
		// The activity's content is read as the service definition; a malformed or missing
		// definition surfaces as ServiceDefinitionConfigError from the loader.
		final ServiceDefinition serviceDef = servDefDAO.load(activity.getContent());

		// An exec subtype of 2 makes the inbound message start a new process instance; any other
		// value completes an existing work item.
		final ReceiveActivityInfo recvActivityInfo = new ReceiveActivityInfo(process.getObjectId().toString(), process.getChronicleId().toString(),
				processName, activity.getObjectId().toString(), activityName,
				(activity.getExecSubtype() == 2 ? ReceiveActivityAction.INITIATE_PROCESS_INSTANCE : ReceiveActivityAction.COMPLETE_WORKITEM),
				serviceDef, activity.getTime("r_modify_date").getDate(), process.getTime("r_modify_date").getDate());

		// Both modify dates are captured so callers can tell when the cached activity or process
		// has changed since this info was built.
		return recvActivityInfo;
	}
}
