package com.seldevia.bps;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The process data of one run of a service or inbound task: the workflow or workitem it runs for,
 * its packages, attachments, process variables and parameters, execution data and per-run
 * transient data and resources. Changes are written to the repository by save.
 */
public interface ExecutionContext {

	IDfSession getSession();

	ResourceContext getResourceContext();

	/**
	 * Writes the changed packages, attachments and variables.
	 */
	void save() throws DfException;

	/**
	 * Releases the resources of the run.
	 */
	void destroy();

	/**
	 * Package name to package type.
	 */
	Map<String, String> getAllPackagesType();

	String[] getAllPackageNames();

	IDfPersistentObject getPackageObject(String packageName) throws DfException;

	/**
	 * With create true, a package that has no component yet gets a new object of its type.
	 */
	IDfPersistentObject getPackageObject(String packageName, boolean create) throws DfException;

	void setPackageObject(String packageName, IDfPersistentObject object);

	Iterator<IDfPersistentObject> getAllAttachmentObjects();

	Iterator<String> getAllAttachmentsWithType();

	/**
	 * The attachment at index name (a number, or "LAST") plus offset. With create true and a type,
	 * a missing attachment is created.
	 */
	IDfPersistentObject getAttachmentObject(String name, int offset, boolean create, String type) throws DfException;

	void setAttachmentObject(String name, int offset, IDfPersistentObject object) throws DfException;

	void setAttachmentObjectType(String name, int offset, String typeName);

	String getAttachmentObjectType(String name, int offset);

	InputStream getFormInstanceContentAsStream(String instanceId, String itemId) throws DfException;

	void setFormInstanceContent(String instanceId, String templateId, File formFile) throws Exception;

	Object getTransientData(String key);

	boolean containsTransientData(String key);

	void setTransientData(String key, Object value);

	/**
	 * Keys set by the contexts: WORKITEM_ID, WORKFLOW_ID, PROCESS_ID, ACTIVITY_ID, ACTIVITY_NAME.
	 */
	Object getExecutionData(String name);

	void setExecutionData(String name, Object data) throws DfException;

	String getRunTimeSubstData(String text);

	Object getPrimitiveVariableValue(String name) throws DfException;

	void setPrimitiveObjectValue(String name, Object value) throws DfException;

	Element getStructuredDataTypeVariableValue(String name) throws DfException;

	void setStructuredDataTypeVariableValue(String name, Element value) throws DfException;

	Object getProcessParameterValue(String name) throws DfException;
}
