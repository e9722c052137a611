package com.seldevia.bps.inbound;

import com.seldevia.bps.DataNode;
import com.seldevia.bps.DataNodeCreator;
import com.seldevia.bps.ExecutionContext;
import com.seldevia.bps.ResourceContext;
import com.seldevia.fc.client.IDfSessionManager;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The listener of the module HTTPInboundRuntimeModule, for HTTP receive activities: an activity
 * names its URL suffix in the configuration parameter URL_SUFFIX, a request to
 * /bps/http/&lt;suffix&gt; (served by HTTPInboundServlet) is the message, the mapping rules read its
 * request parameters by name, and the parameter correlationId correlates it with a workflow. The
 * output rules write reply headers; the reply is the id of the workflow.
 */
public class HTTPInboundListener extends AbstractListener {
	private String urlSuffix;

	protected void initialize(List<ReceiveActivityInfo> infos, IDfSessionManager manager, String docbase) {
		// Only the first activity's URL_SUFFIX is read, so all activities of one listener share
		// one suffix. An empty list throws.
		urlSuffix = infos.get(0).getServiceDef().getConfigParams().get("URL_SUFFIX");
	}

	protected void startUpImpl(ResourceContext context, List<ActivityProcessingInfo> infos) {
		// Requests to /bps/http/<suffix> reach this listener only while this entry exists.
		// shutDownImpl removes it under the same suffix.
		HTTPURLSuffixToTaskCreator.getInstance().addTaskCreator(urlSuffix, newTaskCreator(infos));
	}

	protected AbstractTaskCreator newTaskCreator(final List<ActivityProcessingInfo> infos) {
		return new AbstractTaskCreator() {
			protected AbstractTask createtTask(HttpServletRequest request, HttpServletResponse response) {
				return new Task(infos, request, response);
			}
		};
	}

	protected void shutDownImpl() {
		HTTPURLSuffixToTaskCreator.getInstance().removeTaskCreator(urlSuffix);
	}

	/**
	 * There is nothing of its own to release. The registry entry is removed in shutDownImpl.
	 */
	protected boolean areResourcesShutdown() {
		return true;
	}

	protected DataNodeCreator getDataNodeCreator() {
		// A node is only its name. Task uses that name as the request parameter to read and as the
		// header to write.
		return new DataNodeCreator() {
			public DataNode createDataNode(final String name) {
				return new DataNode() {
					public String toString() {
						return name;
					}
				};
			}
		};
	}

	public boolean isSynchronous() {
		return true;
	}

	/**
	 * One request: its parameters are the message.
	 */
	class Task extends AbstractTask {
		protected final HttpServletRequest request;
		protected final HttpServletResponse response;

		Task(List<ActivityProcessingInfo> infos, HttpServletRequest request, HttpServletResponse response) {
			super(getManager(), getDocbaseName(), infos, HTTPInboundListener.this);
			this.request = request;
			this.response = response;
		}

		protected String getCorrelationId() {
			return request.getParameter("correlationId");
		}

		/**
		 * This is empty because every activity reads the same request.
		 */
		public void setProcessingActivity(ActivityProcessingInfo info) {
		}

		public Object getInputNodeValue(DataNode node) throws Exception {
			// This is null when the request has no such parameter.
			return request.getParameter(node.toString());
		}

		protected void setOutputNodeValue(ExecutionContext context, DataNode node, Object value, int writeOption) {
			// A null value becomes the header text "null". A later write to the same name replaces
			// the earlier one.
			response.setHeader(node.toString(), String.valueOf(value));
		}

		protected void doPostProcessing(ExecutionContext context, Throwable error) throws Exception {
			// An error answers 500 with its text. Otherwise the body is only the workflow id,
			// which callers parse as an object id.
			if (error != null) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error.toString());
			} else {
				response.getWriter().print(context.getExecutionData("WORKFLOW_ID"));
			}
		}
	}
}
