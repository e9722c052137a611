package com.seldevia.bpm.services;

import com.seldevia.bps.ExecutionContext;
import com.seldevia.bps.ServiceDefinition;
import com.seldevia.bps.ServiceDefinitionDAO;
import com.seldevia.bps.outbound.Service;
import com.seldevia.bps.services.DfLoggerEventListener;
import com.seldevia.bps.services.ExecutionContextCreator;
import com.seldevia.bps.services.ServiceEventListenerRegistry;
import com.seldevia.bps.utils.DocbaseUtils;
import com.seldevia.bps.utils.ProcessUtils;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfWorkitem;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfLogger;

/**
 * The repository method "BPSIntegration" that the workflow engine runs for an automatic activity.
 * It runs the outbound service that the activity's service definition names on the workitem,
 * saves the mapped process data and completes the workitem.
 * <p>
 * Usage: BPSIntegrationMethod &lt;docbase&gt; &lt;user&gt; &lt;password&gt; &lt;workitem id&gt;
 */
public class BPSIntegrationMethod {

	/**
	 * Logs the outbound debug messages of the services.
	 */
	private static final DfLoggerEventListener DEBUG_LISTENER = new DfLoggerEventListener();

	static {
		ServiceEventListenerRegistry.getInstance().addOutboundListener(DEBUG_LISTENER);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.out.println("Usage: BPSIntegrationMethod <docbase> <user> <password> <workitem id>");
			System.exit(1);
		}
		execute(args[0], args[1], args[2], args[3]);
	}

	/**
	 * A failure of the service leaves the workitem acquired and not completed, and is thrown.
	 */
	public static void execute(String docbase, String user, String password, String workitemId) throws Exception {
		// the services send their debug messages only when the listener would log them
		ServiceEventListenerRegistry.getInstance().setInputDebugEnabled(DfLogger.isDebugEnabled(DEBUG_LISTENER));
		ServiceEventListenerRegistry.getInstance().setOutputDebugEnabled(DfLogger.isDebugEnabled(DEBUG_LISTENER));

		IDfSessionManager sessionManager = DocbaseUtils.createIDfSessionManager(docbase, user, password);
		IDfSession session = sessionManager.getSession(docbase);
		try {
			IDfWorkitem workitem = (IDfWorkitem) session.getObject(new DfId(workitemId));
			if (workitem.getRuntimeState() == 0) {
				workitem.acquire();
			}
			ServiceDefinition serviceDefinition = new ServiceDefinitionDAO().load(session, workitem.getActivity().getContent());
			Service service = (Service) DocbaseUtils.newModule(session, serviceDefinition.getRuntimeModuleName());
			service.init(serviceDefinition);
			try {
				ExecutionContext context = ExecutionContextCreator.createExecutionContext(workitem, session);
				try {
					service.execute(context);
					context.save();
				} finally {
					context.destroy();
				}
				ProcessUtils.completeWorkitem(workitem);
			} finally {
				service.destroy();
			}
		} finally {
			sessionManager.release(session);
		}
	}
}
