package com.seldevia.bps.inbound;

import com.seldevia.bps.DataNode;
import com.seldevia.bps.ResourceContext;
import com.seldevia.bps.utils.XMLUtils;
import com.seldevia.fc.client.IDfSessionManager;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * The listener of the module WebServiceInboundRuntimeModule, for web-service receive activities:
 * it publishes for its process, through WebServiceInboundServlet, the WSDL read from the URL that
 * the configuration parameter WSDL gives, and a POST to the port type PORT_TYPE with the SOAPAction
 * SOAP_ACTION is the message; the mapping rules read the elements of the request body by name.
 */
public class WebServiceInboundListener extends HTTPInboundListener {
	private Map<String, String> config;

	private ReceiveActivityInfo info;

	protected void initialize(List<ReceiveActivityInfo> infos, IDfSessionManager manager, String docbase) {
		// Only the first activity's configuration is used.
		info = infos.get(0);
		config = info.getServiceDef().getConfigParams();
	}

	protected void startUpImpl(ResourceContext context, List<ActivityProcessingInfo> infos) {
		Document wsdl;
		try {
			// The WSDL is read once, at start-up. Any read or parse failure aborts the start. The
			// finally block closes the stream even when parsing fails.
			InputStream in = new URL(config.get("WSDL")).openStream();
			try {
				wsdl = XMLUtils.parse(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		String processId = info.getProcessId();
		WebServiceGlobalResources resources = WebServiceGlobalResources.getInstance();
		// The process is registered under both its name and its id. A request may therefore name
		// either one, as in webservice/Shop?WSDL and webservice/<id>/Orders.
		resources.getUrlSuffixToProcessIdMap().put(info.getProcessName(), processId);
		resources.getUrlSuffixToProcessIdMap().put(processId, processId);
		resources.getProcessIdToNameMap().put(processId, info.getProcessName());
		resources.getProcessIDToWSDLDocumentMap().put(processId, wsdl);
		resources.getUrlSuffixToTaskCreatorMap().put(getTaskCreatorKey(), newTaskCreator(infos));
	}

	/**
	 * This overrides the HTTP version, so the HTTP suffix registry is never touched. It removes
	 * exactly the entries startUpImpl put.
	 */
	protected void shutDownImpl() {
		WebServiceGlobalResources resources = WebServiceGlobalResources.getInstance();
		resources.getUrlSuffixToTaskCreatorMap().remove(getTaskCreatorKey());
		resources.getUrlSuffixToProcessIdMap().remove(info.getProcessName());
		resources.getUrlSuffixToProcessIdMap().remove(info.getProcessId());
		resources.getProcessIdToNameMap().remove(info.getProcessId());
		resources.getProcessIDToWSDLDocumentMap().remove(info.getProcessId());
	}

	private String getTaskCreatorKey() {
		// For example, PORT_TYPE "Orders" and SOAP_ACTION "urn:submit" give
		// "<processId>:Orders/urn:submit".
		return info.getProcessId() + ":" + config.get("PORT_TYPE") + "/" + config.get("SOAP_ACTION");
	}

	protected AbstractTaskCreator newTaskCreator(final List<ActivityProcessingInfo> infos) {
		return new AbstractTaskCreator() {
			protected AbstractTask createtTask(HttpServletRequest request, HttpServletResponse response) {
				return new SoapTask(infos, request, response);
			}
		};
	}

	/**
	 * One SOAP request: the elements of its body are the message.
	 */
	class SoapTask extends Task {
		private Document message;

		SoapTask(List<ActivityProcessingInfo> infos, HttpServletRequest request, HttpServletResponse response) {
			super(infos, request, response);
		}

		public Object getInputNodeValue(DataNode node) throws Exception {
			// The body stream can be read only once, so it is parsed on the first node and reused
			// for the rest.
			if (message == null) {
				message = XMLUtils.parse(request.getInputStream());
			}
			// This takes the first element with that tag name at any depth. A missing element
			// throws NullPointerException, because item(0) is null.
			return message.getElementsByTagName(node.toString()).item(0).getTextContent();
		}
	}
}
