/*
 * Implements a minimal outbound service: init keeps the GREETING parameter and registers the copy
 * rules. For each execution the service creates an empty Message map, writes the input values into
 * it under their node paths, runs the operation, and reads the outputs back by path. The only link
 * between node and data is the path string that toString returns.
 */
package com.seldevia.bps.outbound;

import com.seldevia.bps.DataNode;
import com.seldevia.bps.DataNodeCreator;
import com.seldevia.bps.ExecutionContext;
import com.seldevia.bps.ServiceData;
import com.seldevia.bps.ServiceDefinition;
import com.seldevia.bps.ServiceInitializationException;

import java.util.HashMap;

/**
 * A short outbound service, as a module developer writes one: its message has the nodes
 * /Message/name and /Message/city, and its operation answers /Message/greeting with the
 * configuration parameter GREETING.
 */
public class ExampleService extends AbstractService {
	private String greeting;

	public void init(ServiceDefinition serviceDefinition) throws ServiceInitializationException {
		// GREETING is read once at init; when it is absent the greeting begins with "null".
		greeting = serviceDefinition.getConfigParams().get("GREETING");
		initialize(serviceDefinition.getInputMsgCopyRules(), serviceDefinition.getOutputMsgCopyRules());
	}

	public void destroy() {
	}

	public DataNodeCreator getDataNodeCreator() {
		return new DataNodeCreator() {
			public DataNode createDataNode(final String path) {
				// The node's toString returns its path, and the input and output methods use that
				// path as the map key.
				return new DataNode() {
					public String toString() {
						return path;
					}
				};
			}
		};
	}

	protected ServiceData initServiceData(ExecutionContext context) {
		// Each execution starts from a new, empty Message.
		return new Message();
	}

	protected void setInputNodeValue(ExecutionContext context, ServiceData serviceData, DataNode node, Object value, int writeOption) {
		((Message) serviceData).put(node.toString(), value);
	}

	protected Object getInputDisplayMessage(ExecutionContext context, ServiceData serviceData) {
		return serviceData.toString();
	}

	protected Object getOutputDisplayMessage(ExecutionContext context, ServiceData serviceData) {
		return serviceData.toString();
	}

	protected void executeServiceOperation(ExecutionContext context, ServiceData serviceData) {
		Message message = (Message) serviceData;
		// With greeting "Hello", name "Ann" and city "Oslo" this stores "Hello Ann from Oslo"; a
		// missing node appears as "null".
		message.put("/Message/greeting", greeting + " " + message.get("/Message/name") + " from " + message.get("/Message/city"));
	}

	protected Object getOutputNodeValue(ExecutionContext context, ServiceData serviceData, DataNode node) {
		return ((Message) serviceData).get(node.toString());
	}

	/**
	 * A HashMap keyed by node path serves as the service data.
	 */
	static class Message extends HashMap<String, Object> implements ServiceData {
	}
}
