package com.seldevia.bps.utils;

import com.seldevia.bps.ExecutionContext;
import com.seldevia.bps.MappingRule;
import com.seldevia.bps.mapper.ProcessDataNode;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.impl.session.SessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfLoginInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Repository helpers: session managers, modules, queries, and the reading and writing of process
 * data through an execution context, addressed by a ProcessDataNode path.
 */
public class DocbaseUtils {

	/**
	 * A session manager with the login identity for the docbase.
	 */
	public static IDfSessionManager createIDfSessionManager(String docbase, String user, String password) throws DfException {
		IDfSessionManager sessionManager = new SessionManager();
		sessionManager.setIdentity(docbase, new DfLoginInfo(user, password));
		return sessionManager;
	}

	/**
	 * A new instance of the named module of the session's docbase.
	 */
	public static Object newModule(IDfSession session, String moduleName) throws DfException {
		// The session's docbase and session manager are used.
		return newModule(session.getDocbaseName(), moduleName, session.getSessionManager());
	}

	/**
	 * A new instance of the named module, created from the docbase's module registry.
	 */
	public static Object newModule(String docbase, String moduleName, IDfSessionManager sessionManager) throws DfException {
		return DfClient.getLocalClient().newModule(docbase, moduleName, sessionManager);
	}

	/**
	 * The caller closes the collection.
	 */
	public static IDfCollection executeQuery(IDfSession session, String dql, int queryType) throws DfException {
		IDfQuery query = new DfQuery();
		query.setDQL(dql);
		return query.execute(session, queryType);
	}

	/**
	 * The value at the path: a String or a List of Strings for attributes ([ALL]), the object the
	 * context holds for variables, parameters and execution data. A missing package, attachment,
	 * variable or value gives null.
	 */
	public static Object getProcessDataValue(ProcessDataNode node, ExecutionContext context) throws Exception {
		String section = node.getSection();
		// Execution data is checked first and the variable kinds before the parameter section;
		// anything left is a package or an attachment.
		if (ProcessDataNode.EXECUTION_DATA.equals(section)) {
			Object value = context.getExecutionData(node.getName());
			// "workflow.<attribute>" that the context does not hold is read from the workflow
			if (value == null && node.getName().startsWith("workflow.")) {
				// WORKFLOW_ID must be in the execution data; without it, toString throws
				// NullPointerException.
				IDfPersistentObject workflow = context.getSession().getObject(new DfId(context.getExecutionData("WORKFLOW_ID").toString()));
				// "workflow.x" reads the attribute "x" of the workflow object.
				value = workflow.getString(node.getName().substring("workflow.".length()));
			}
			return value;
		} else if (node.isPrimitiveVariableType()) {
			return context.getPrimitiveVariableValue(node.getName());
		} else if (node.isVariableOfTypeSDT()) {
			Element sdtValue = context.getStructuredDataTypeVariableValue(node.getName());
			// The attribute path is split on dots, e.g. "addr[2].city" gives "addr[2]" and "city".
			return (sdtValue == null) ? null : getElementValue(sdtValue, node.getAttribute().split("\\."));
		} else if (ProcessDataNode.PROCESS_PARAMETERS.equals(section)) {
			return context.getProcessParameterValue(node.getName());
		}
		IDfPersistentObject obj = getObject(node, context, false);
		if (obj == null) {
			return null;
		}
		String index = ProcessDataNode.getSegmentIndex(node.getAttribute());
		String attrName = ProcessDataNode.getSegmentName(node.getAttribute());
		// Without an index a single value is read; with one (a number, LAST or ALL), the value is
		// read from the repeating values.
		return (index == null) ? obj.getString(attrName) : getAt(getAttributeValues(obj, attrName), index);
	}

	/**
	 * Writes the value at the path. Packages and attachments that have no object yet get a new
	 * one. For a repeating target (an index in the path) the write option says how the value, or
	 * the values of a List, are written: MappingRule.APPEND, INSERT or OVERWRITE. Changes reach the
	 * repository when the context is saved.
	 */
	public static void setProcessDataValue(ProcessDataNode node, ExecutionContext context, Object value, int targetWriteOption) throws Exception {
		String section = node.getSection();
		if (ProcessDataNode.EXECUTION_DATA.equals(section)) {
			context.setExecutionData(node.getName(), value);
		} else if (node.isPrimitiveVariableType()) {
			context.setPrimitiveObjectValue(node.getName(), value);
		} else if (node.isVariableOfTypeSDT()) {
			Element sdtValue = context.getStructuredDataTypeVariableValue(node.getName());
			// A variable with no value yet gets a new document whose root is named after the
			// variable's SDT.
			if (sdtValue == null) {
				Document doc = XMLUtils.getDocumentBuilder().newDocument();
				sdtValue = (Element) doc.appendChild(doc.createElement(node.getVariableSdtName()));
			}
			setElementValue(sdtValue, node.getAttribute().split("\\."), value, targetWriteOption);
			// The element is stored back in every case, which also attaches a newly created root
			// to the variable.
			context.setStructuredDataTypeVariableValue(node.getName(), sdtValue);
		} else if (ProcessDataNode.PROCESS_PARAMETERS.equals(section)) {
			throw new IllegalArgumentException("A process parameter cannot be written: " + node);
		} else {
			IDfPersistentObject obj = getObject(node, context, true);
			String index = ProcessDataNode.getSegmentIndex(node.getAttribute());
			String attrName = ProcessDataNode.getSegmentName(node.getAttribute());
			if (index == null) {
				// null is written as the empty string.
				obj.setString(attrName, toString(value));
			} else {
				List<Object> values = merge(getAttributeValues(obj, attrName), index, value, targetWriteOption);
				// All values are removed and rewritten from position 0, so the stored order is
				// exactly that of the merged list.
				obj.removeAll(attrName);
				for (int i = 0; i < values.size(); i++) {
					obj.setRepeatingString(attrName, i, toString(values.get(i)));
				}
			}
		}
	}

	private static IDfPersistentObject getObject(ProcessDataNode node, ExecutionContext context, boolean create) throws DfException {
		if (ProcessDataNode.PACKAGES.equals(node.getSection())) {
			return context.getPackageObject(node.getName(), create);
		}
		return context.getAttachmentObject(node.getAttachmentIndex(), 0, create, node.getName());
	}

	private static List<Object> getAttributeValues(IDfPersistentObject obj, String attrName) throws DfException {
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < obj.getValueCount(attrName); i++) {
			values.add(obj.getRepeatingString(attrName, i));
		}
		return values;
	}

	/**
	 * Walks the attribute path ("addr[2].city") down the child elements of a structured value;
	 * the last attribute's text is the value.
	 */
	private static Object getElementValue(Element element, String[] attributes) {
		// Every segment but the last selects one element; if one is missing, the walk ends with
		// null.
		for (int k = 0; k < attributes.length - 1; k++) {
			element = (Element) getAt(getChildElements(element, attributes[k]), getIndex(attributes[k]));
			if (element == null) {
				return null;
			}
		}
		String last = attributes[attributes.length - 1];
		List<Object> values = new ArrayList<Object>();
		for (Element child : getChildElements(element, last)) {
			values.add(child.getTextContent());
		}
		// An ALL index on the last segment gives the List of all the matching texts.
		return getAt(values, getIndex(last));
	}

	/**
	 * Missing elements on the way are created. An attribute without an index holds one value,
	 * which is overwritten.
	 */
	private static void setElementValue(Element element, String[] attributes, Object value, int writeOption) {
		for (int k = 0; k < attributes.length - 1; k++) {
			List<Element> children = getChildElements(element, attributes[k]);
			// LAST on an empty list gives -1, clamped to 0 so that the first element is created.
			int position = Math.max(getPosition(children, getIndex(attributes[k])), 0);
			// Missing siblings up to the position are created, e.g. "addr[2]" with no addr
			// elements creates three.
			while (children.size() <= position) {
				children.add((Element) element.appendChild(element.getOwnerDocument().createElement(ProcessDataNode.getSegmentName(attributes[k]))));
			}
			element = children.get(position);
		}
		String last = attributes[attributes.length - 1];
		// Without an index the single value is replaced, whatever write option was given.
		if (ProcessDataNode.getSegmentIndex(last) == null) {
			writeOption = MappingRule.OVERWRITE;
		}
		List<Element> children = getChildElements(element, last);
		List<Object> values = new ArrayList<Object>();
		for (Element child : children) {
			values.add(child.getTextContent());
		}
		values = merge(values, getIndex(last), value, writeOption);
		// new elements follow the last existing one, surplus ones are removed
		Node next = children.isEmpty() ? null : children.get(children.size() - 1).getNextSibling();
		for (int i = 0; i < values.size(); i++) {
			// Existing elements are reused in order; extra values get new elements after the last
			// existing one, or at the end when there were none.
			Element child = (i < children.size()) ? children.get(i)
					: (Element) element.insertBefore(element.getOwnerDocument().createElement(ProcessDataNode.getSegmentName(last)), next);
			child.setTextContent(toString(values.get(i)));
		}
		// Elements beyond the merged values are removed, e.g. an OVERWRITE at ALL with fewer
		// values than before.
		for (int i = values.size(); i < children.size(); i++) {
			element.removeChild(children.get(i));
		}
	}

	private static List<Element> getChildElements(Element element, String attribute) {
		String name = ProcessDataNode.getSegmentName(attribute);
		List<Element> children = new ArrayList<Element>();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Only direct children with exactly this name count; getNodeName includes any prefix.
			if (child instanceof Element && name.equals(child.getNodeName())) {
				children.add((Element) child);
			}
		}
		return children;
	}

	/**
	 * The index of an attribute segment; none means the first value.
	 */
	private static String getIndex(String attribute) {
		String index = ProcessDataNode.getSegmentIndex(attribute);
		return (index == null) ? "0" : index;
	}

	private static int getPosition(List<?> values, String index) {
		// LAST is the last position, -1 for an empty list; any other text must be a decimal number
		// or parseInt throws.
		return "LAST".equals(index) ? values.size() - 1 : Integer.parseInt(index);
	}

	/**
	 * The value at the index; "ALL" gives the whole list, an index past the end null.
	 */
	private static Object getAt(List<?> values, String index) {
		if ("ALL".equals(index)) {
			return values;
		}
		int position = getPosition(values, index);
		// A negative position or one past the end gives null.
		return (position >= 0 && position < values.size()) ? values.get(position) : null;
	}

	/**
	 * The values of a repeating target after writing the value (or the values of a List) at the
	 * index with the write option.
	 */
	private static List<Object> merge(List<Object> values, String index, Object value, int writeOption) {
		// A List supplies several values; anything else, null included, is a single value.
		List<Object> newValues = (value instanceof List) ? (List<Object>) value : Collections.singletonList(value);
		// A copy, so the list the caller passed in is not changed.
		List<Object> result = new ArrayList<Object>(values);
		if (writeOption == MappingRule.APPEND) {
			// APPEND adds at the end and ignores the index.
			result.addAll(newValues);
		} else if ("ALL".equals(index)) {
			// At ALL, INSERT puts the new values in front; the other options replace all the old
			// values.
			if (writeOption == MappingRule.INSERT) {
				result.addAll(0, newValues);
			} else {
				result = new ArrayList<Object>(newValues);
			}
		} else {
			// Positions past the end are padded with empty strings, e.g. index 3 on ["a"] gives
			// ["a", "", ""] before the write.
			int position = Math.max(getPosition(values, index), 0);
			while (result.size() < position) {
				result.add("");
			}
			if (writeOption == MappingRule.INSERT) {
				result.addAll(position, newValues);
			} else {
				// Values overwrite from the position on and extend the list, e.g. ["a","b","c"] at
				// 1 with ["x","y","z"] gives ["a","x","y","z"].
				for (Object newValue : newValues) {
					if (position < result.size()) {
						result.set(position, newValue);
					} else {
						result.add(newValue);
					}
					position++;
				}
			}
		}
		return result;
	}

	private static String toString(Object value) {
		return (value == null) ? "" : ClassConversionUtils.convertToString(value);
	}
}
