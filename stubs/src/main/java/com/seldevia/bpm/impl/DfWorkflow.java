// Stand-in for the workflow engine: a workflow (dm_workflow), its variables, packages and attachments.
package com.seldevia.bpm.impl;

import com.seldevia.bpm.IDfProcessVariableMetaData;
import com.seldevia.bpm.IDfWorkflowEx;
import com.seldevia.fc.client.impl.PersistentObject;
import com.seldevia.fc.client.impl.Session;
import com.seldevia.fc.client.impl.TypeInfo;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfTime;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A workflow of a process. execute() runs it (state 1) and creates a dormant workitem for the
 * activity that follows the initiate activity (initiate_act, else the first) in the process's
 * activity list; completing a workitem goes on to the next activity, and after the last one the
 * workflow is finished (2). Variables are stored per workflow as they are written (also before
 * the workflow's first save): a primitive value in dmc_wfsd_element_&lt;type&gt;, a structured
 * value as XML in dmc_wfsd_sdt_value and in the element table of its type.
 */
public class DfWorkflow extends PersistentObject implements IDfWorkflowEx {

	private static final String[] PRIMITIVE_TABLES = { "boolean", "integer", "string", "string", "date", "double" };

	private static final String[] PRIMITIVE_COLUMNS = { "boolean_value", "int_value", "string_value", "string_value",
			"date_value", "double_value" };

	public DfWorkflow(Session session, TypeInfo type, String id) {
		super(session, type, id);
	}

	public IDfId getProcessId() throws DfException {
		return getId("process_id");
	}

	public void setProcessId(IDfId processId) throws DfException {
		setId("process_id", processId);
	}

	public void setInitiateAct(String activityName) throws DfException {
		setString("initiate_act", activityName);
	}

	public String getInitiateAct() throws DfException {
		return getString("initiate_act");
	}

	public void setSupervisorName(String name) throws DfException {
		setString("supervisor_name", name);
	}

	public int getRuntimeState() throws DfException {
		return getInt("r_runtime_state");
	}

	private DfProcess getProcess() throws DfException {
		return (DfProcess) session.getObject(getProcessId());
	}

	// ---- running

	public void execute() throws DfException {
		setInt("r_runtime_state", 1);
		save();
		DfProcess process = getProcess();
		int initiate = getInitiateAct().length() == 0 ? 0 : process.findString("r_act_name", getInitiateAct());
		startActivity(process, initiate + 1);
	}

	/** Creates a dormant workitem for the activity at the index, or finishes the workflow when there is none. */
	void startActivity(DfProcess process, int index) throws DfException {
		if (index >= process.getValueCount("r_act_def_id")) {
			setInt("r_runtime_state", 2);
			save();
			return;
		}
		PersistentObject workitem = (PersistentObject) session.newObject("dmi_workitem");
		workitem.setId("r_workflow_id", getObjectId());
		workitem.setString("r_act_def_id", process.getRepeatingString("r_act_def_id", index));
		workitem.setInt("r_act_seqno", index);
		workitem.setInt("r_runtime_state", 0);
		workitem.save();
	}

	// ---- packages and attachments

	public void addPackage(String activityName, String portName, String packageName, String packageType,
			String noteText, boolean notePersistent, IDfList componentIds) throws DfException {
		PersistentObject pkg = (PersistentObject) session.newObject("dmi_package");
		pkg.setId("r_workflow_id", getObjectId());
		pkg.setString("r_act_name", activityName);
		pkg.setString("r_port_name", portName);
		pkg.setString("r_package_name", packageName);
		pkg.setString("r_package_type", packageType);
		for (int i = 0; componentIds != null && i < componentIds.getCount(); i++) {
			pkg.appendValue("r_component_id", ((IDfId) componentIds.get(i)).getId());
		}
		pkg.save();
	}

	public void addPackageToInitiateAct(String packageName, String packageType, IDfList componentIds) throws DfException {
		addPackage(getInitiateAct(), "", packageName, packageType, null, false, componentIds);
	}

	public void addAttachment(String componentType, IDfId componentId) throws DfException {
		PersistentObject attachment = (PersistentObject) session.newObject("dmi_wf_attachment");
		attachment.setId("r_workflow_id", getObjectId());
		attachment.setString("r_component_type", componentType);
		attachment.setId("r_component_id", componentId);
		attachment.save();
	}

	/** The ids of the workflow's objects of the type (packages, attachments), in creation order. */
	List<String> getWorkflowObjectIds(String typeName) throws DfException {
		List<String> ids = new ArrayList<String>();
		try {
			PreparedStatement ps = session.getConnection().prepareStatement(
					"SELECT r_object_id FROM " + typeName + "_s WHERE r_workflow_id = ? ORDER BY r_object_id");
			ps.setString(1, getObjectId().getId());
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ids.add(rs.getString(1));
			}
			ps.close();
		} catch (SQLException e) {
			throw new DfException("Cannot read the " + typeName + " objects of workflow " + getObjectId() + ": "
					+ e.getMessage(), e);
		}
		return ids;
	}

	// ---- variables

	public Object getPrimitiveVariableValue(String name) throws DfException {
		int typeId = getProcess().getVariableMetaData(name).getPrimitiveType().getId();
		Object value = readValue("SELECT " + PRIMITIVE_COLUMNS[typeId] + " FROM dmc_wfsd_element_"
				+ PRIMITIVE_TABLES[typeId] + " WHERE workflow_id = ? AND object_name = ?", name);
		return value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value;
	}

	public void setPrimitiveObjectValue(String name, Object value) throws DfException {
		int typeId = getProcess().getVariableMetaData(name).getPrimitiveType().getId();
		String table = "dmc_wfsd_element_" + PRIMITIVE_TABLES[typeId];
		deleteValues(table, name);
		List<Object> row = new ArrayList<Object>();
		row.add(convert(typeId, value));
		insertValues(table, name, new String[] { PRIMITIVE_COLUMNS[typeId] }, row);
	}

	public Element getStructuredDataTypeVariableValue(String name) throws DfException {
		String xml = (String) readValue("SELECT xml_value FROM dmc_wfsd_sdt_value WHERE workflow_id = ? AND object_name = ?",
				name);
		if (xml == null) {
			return null;
		}
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
					.getDocumentElement();
		} catch (Exception e) {
			throw new DfException("Cannot read variable " + name + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Stores the value as XML and, in the element table of its type, one row per value of its
	 * longest repeating attribute; an attribute's values are the texts of the elements at its path
	 * below the value's root element.
	 */
	public void setStructuredDataTypeVariableValue(String name, Element value) throws DfException {
		IDfProcessVariableMetaData meta = getProcess().getVariableMetaData(name);
		List<DfStructuredDataType.Attribute> attributes = ((DfStructuredDataType) meta.getStructuredDataType())
				.getAttributes(session);
		StringWriter xml = new StringWriter();
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(value), new StreamResult(xml));
		} catch (Exception e) {
			throw new DfException("Cannot write variable " + name + ": " + e.getMessage(), e);
		}
		deleteValues("dmc_wfsd_sdt_value", name);
		try {
			PreparedStatement ps = session.getConnection().prepareStatement(
					"INSERT INTO dmc_wfsd_sdt_value (workflow_id, object_name, xml_value) VALUES (?, ?, ?)");
			ps.setString(1, getObjectId().getId());
			ps.setString(2, name);
			ps.setString(3, xml.toString());
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			throw new DfException("Cannot write variable " + name + ": " + e.getMessage(), e);
		}
		if (attributes.isEmpty()) {
			return;
		}
		String table = attributes.get(0).table;
		String[] columns = new String[attributes.size()];
		List<List<Object>> values = new ArrayList<List<Object>>();
		int rows = 1;
		for (int i = 0; i < columns.length; i++) {
			DfStructuredDataType.Attribute a = attributes.get(i);
			columns[i] = a.column;
			List<Object> attrValues = new ArrayList<Object>();
			collect(value, a.path.split("\\."), 0, a.type, attrValues);
			values.add(attrValues);
			rows = Math.max(rows, attrValues.size());
		}
		deleteValues(table, name);
		for (int r = 0; r < rows; r++) {
			List<Object> row = new ArrayList<Object>();
			for (List<Object> attrValues : values) {
				// a single attribute's value is on every row
				row.add(attrValues.isEmpty() ? null : attrValues.get(Math.min(r, attrValues.size() - 1)));
			}
			insertValues(table, name, columns, row);
		}
	}

	/** Adds the values of the elements at the path (from the step) below the element. */
	private static void collect(Element element, String[] path, int step, int typeId, List<Object> values)
			throws DfException {
		if (step == path.length) {
			values.add(convert(typeId, element.getTextContent()));
			return;
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			String childName = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
			if (child.getNodeType() == Node.ELEMENT_NODE && childName.equals(path[step])) {
				collect((Element) child, path, step + 1, typeId, values);
			}
		}
	}

	/** The value as the Java type of the primitive type id (dates: a Date, IDfTime or yyyy-MM-dd['T'HH:mm:ss] text). */
	private static Object convert(int typeId, Object value) throws DfException {
		if (value == null) {
			return null;
		}
		String text = value.toString().trim();
		switch (typeId) {
		case 0:
			return value instanceof Boolean ? value : Boolean.valueOf("true".equalsIgnoreCase(text) || "T".equalsIgnoreCase(text)
					|| "1".equals(text));
		case 1:
			return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(text);
		case 4:
			if (value instanceof IDfTime) {
				value = ((IDfTime) value).getDate();
			}
			if (value instanceof Date) {
				return new Timestamp(((Date) value).getTime());
			}
			try {
				return new Timestamp(new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd")
						.parse(text).getTime());
			} catch (ParseException e) {
				throw new DfException("Not a date: " + text, e);
			}
		case 5:
			return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(text);
		default:
			return value.toString();
		}
	}

	private Object readValue(String sql, String name) throws DfException {
		try {
			PreparedStatement ps = session.getConnection().prepareStatement(sql);
			ps.setString(1, getObjectId().getId());
			ps.setString(2, name);
			ResultSet rs = ps.executeQuery();
			Object value = rs.next() ? rs.getObject(1) : null;
			if (value instanceof java.sql.Clob) {
				java.sql.Clob clob = (java.sql.Clob) value;
				value = clob.getSubString(1, (int) clob.length());
			}
			ps.close();
			return value;
		} catch (SQLException e) {
			throw new DfException("Cannot read variable " + name + ": " + e.getMessage(), e);
		}
	}

	private void deleteValues(String table, String name) throws DfException {
		try {
			PreparedStatement ps = session.getConnection().prepareStatement(
					"DELETE FROM " + table + " WHERE workflow_id = ? AND object_name = ?");
			ps.setString(1, getObjectId().getId());
			ps.setString(2, name);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			throw new DfException("Cannot write variable " + name + ": " + e.getMessage(), e);
		}
	}

	private void insertValues(String table, String name, String[] columns, List<Object> values) throws DfException {
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (workflow_id, process_id, object_name");
		for (String column : columns) {
			sql.append(", ").append(column);
		}
		sql.append(") VALUES (?, ?, ?");
		for (int i = 0; i < columns.length; i++) {
			sql.append(", ?");
		}
		try {
			PreparedStatement ps = session.getConnection().prepareStatement(sql.append(')').toString());
			ps.setString(1, getObjectId().getId());
			ps.setString(2, getProcessId().getId());
			ps.setString(3, name);
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(4 + i, values.get(i));
			}
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			throw new DfException("Cannot write variable " + name + ": " + e.getMessage(), e);
		}
	}
}
