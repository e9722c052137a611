/*
 * Holds the state one process step works against: a repository session, package objects keyed by
 * package name, attachment objects keyed by attachment name and index, and a transient-data map
 * that is shared with the resource context, so resources and plain data live in one map. Callers
 * register objects with setPackageObject and setAttachmentObject, may queue XML documents under
 * the "data_xmlset_oper" transient key, and then call save. save writes the queued XML first, then
 * saves dirty packages, then dirty attachments. setFormInstanceContent writes form content through
 * the form services and sets the "FORM" flag, which makes each later package or attachment save
 * call fetch(null) first. destroy releases the resources held in the shared map.
 */
package com.seldevia.bps.services;

import com.seldevia.bps.ExecutionContext;
import com.seldevia.bps.ResourceContext;
import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.bps.utils.MultiValueData;
import com.seldevia.bps.utils.StringUtils;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.services.xforms.IFormService;
import com.seldevia.services.xforms.IPrintFormService;
import com.seldevia.tools.util.ODFContentUtility;
import com.seldevia.tools.util.StringUtility;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

public abstract class AbstractExecutionContext implements ExecutionContext {
	private IDfSession session;
	/**
	 * Package name to type name; getAllPackageNames reads only these keys, and setPackageObject
	 * does not add to this map.
	 */
	protected Map<String, String> pkgNameToTypeMap = new HashMap();
	/**
	 * Kept in step with pkgNameToObjIdMap by setPackageObject, and saved by savePackages.
	 */
	protected Map<String, IDfPersistentObject> pkgNameToObjMap = new HashMap();
	protected Map<String, IDfId> pkgNameToObjIdMap = new HashMap();

	/**
	 * Type names per attachment name and index, written through setAttachmentObjectType.
	 */
	protected MultiValueData<String> attachmentsTypeList = new MultiValueData();
	/**
	 * Insertion-ordered, so saveAttachments and the iterator from getAllAttachmentObjects follow
	 * the order in which keys were first added.
	 */
	protected Map<String, IDfPersistentObject> attachmentsObjMap = new LinkedHashMap();
	protected MultiValueData<IDfId> attachmentsObjIdList = new MultiValueData();

	protected Map<String, Object> executionData = new HashMap();

	protected ResourceContext resourceContext;

	/**
	 * The same map instance is handed to the resource context in the constructor;
	 * validateTransientKey keeps plain data off the "resource." keys that the resource context
	 * uses.
	 */
	protected Map<String, Object> transientData = new LinkedHashMap();

	public IDfSession getSession() {
		return this.session;
	}

	public AbstractExecutionContext(IDfSession session) {
		this.session = session;

		// Passing transientData rather than a new map means resources added here also show up
		// through getTransientData and containsTransientData.
		this.resourceContext = new ResourceContextImpl(this.transientData);
	}

	public ResourceContext getResourceContext() {
		return this.resourceContext;
	}

	public Map<String, String> getAllPackagesType() {
		return this.pkgNameToTypeMap;
	}

	public String[] getAllPackageNames() {
		// The array is sized to the key count, so toArray fills it in place rather than allocating
		// a new one.
		String[] toret = new String[this.pkgNameToTypeMap.keySet().size()];
		return this.pkgNameToTypeMap.keySet().toArray(toret);
	}

	/**
	 * Reloads every attachment from the session by the ids in attachmentsObjIdList and stores each
	 * under its list position as a string, such as "0" or "1". A lookup that throws DfException is
	 * rethrown as a RuntimeException naming the id and position.
	 */
	public Iterator<IDfPersistentObject> getAllAttachmentObjects() {
		List objIdList = this.attachmentsObjIdList.getValuesList();
		for (int i = 0; i < objIdList.size(); i++) {
			try {
				this.attachmentsObjMap.put(String.valueOf(i), this.session.getObject((IDfId) objIdList.get(i)));
			} catch (DfException df) {
				throw new RuntimeException("Attachment object" + objIdList.get(i) + " at index " + i + " has been deleted or " + "you may not have sufficient permissions to access it", df);
			}

		}

		return this.attachmentsObjMap.values().iterator();
	}

	public Iterator<String> getAllAttachmentsWithType() {
		return this.attachmentsTypeList.getValuesList().iterator();
	}

	public IDfPersistentObject getPackageObject(String packagename) throws DfException {
		return getPackageObject(packagename, false);
	}

	public void destroy() {
		getResourceContext().destroy();
	}

	/**
	 * The assert runs only when assertions are enabled; with them off, a null obj is put into
	 * pkgNameToObjMap before getObjectId throws a NullPointerException.
	 */
	public void setPackageObject(String packageName, IDfPersistentObject obj) {
		assert (obj != null);

		this.pkgNameToObjMap.put(packageName, obj);
		try {
			this.pkgNameToObjIdMap.put(packageName, obj.getObjectId());
		} catch (DfException e) {
			throw new RuntimeException("Could not retrieve object ID of package", e);
		}
	}

	/**
	 * Builds a form service on this session's manager and returns the content of the given
	 * instance and item ids in this session's docbase.
	 */
	public InputStream getFormInstanceContentAsStream(String instanceId, String itemId) throws DfException {
		IFormService formService = (IFormService) DfClient.getLocalClient().newService(IFormService.class.getName(), this.session.getSessionManager());
		InputStream returnStream = formService.getInstanceContent(new DfId(instanceId), new DfId(itemId), true, this.session.getDocbaseName());
		return returnStream;
	}

	/**
	 * Returns without doing anything if the template lookup gives null. Otherwise it sets the
	 * "FORM" flag before writing the content, so the flag stays set even if the write fails. Only
	 * a template_type of exactly "print_form_profile" takes the print-form path; an empty or any
	 * other value takes the electronic-form path.
	 */
	public void setFormInstanceContent(String file_printform_instance_objid, String file_printform_template_objid, File formFile) throws Exception {
		IDfSysObject formTemplateObj = (IDfSysObject) this.session.getObject(new DfId(file_printform_template_objid));

		if (formTemplateObj == null) {
			return;
		}
		setTransientData("FORM", true);
		String templateType = formTemplateObj.getString("template_type");

		if ((!StringUtils.isEmpty(templateType)) && (templateType.equals("print_form_profile")))
			setFormContentForHiFiForm(file_printform_instance_objid, file_printform_template_objid, formFile);
		else
			setFormContentForElectronicForm(file_printform_instance_objid, file_printform_template_objid, formFile);
	}

	/**
	 * Reads the whole file into an output stream and passes it to the form service; the input
	 * stream is closed in the finally block, whether or not the update succeeds.
	 */
	private void setFormContentForElectronicForm(String instanceId, String templateId, File docContent) throws Exception {
		IFormService formService = (IFormService) DfClient.getLocalClient().newService(IFormService.class.getName(), this.session.getSessionManager());

		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(docContent);

			OutputStream docContentOutputStream = StringUtility.getOutputStream(inputStream);

			formService.updateFormInstanceContent(new DfId(instanceId), new DfId(templateId), docContentOutputStream, this.session.getDocbaseName());
		} finally {
			if (inputStream != null)
				inputStream.close();
		}
	}

	/**
	 * The first read of the file is used only to test whether it is an ODF package. That read
	 * consumes the stream, so each branch closes it and reopens the file to get a fresh copy of
	 * the bytes. The content sent to the print-form service is always the full file; the test only
	 * chooses the "odt" or "xml" format label.
	 */
	private void setFormContentForHiFiForm(String instanceId, String templateId, File docContent) throws Exception {
		IPrintFormService printFormService = (IPrintFormService) DfClient.getLocalClient().newService(IPrintFormService.class.getName(), this.session.getSessionManager());

		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(docContent);

			OutputStream docContentOutputStream = StringUtility.getOutputStream(inputStream);

			// An ODF package yields an embedded content document; plain XML does not
			OutputStream xmlContentOutputStream = ODFContentUtility.unpackageContentDocumentFromODFFile(docContentOutputStream);

			if (xmlContentOutputStream != null) {
				inputStream.close();
				inputStream = new FileInputStream(docContent);

				docContentOutputStream = StringUtility.getOutputStream(inputStream);

				printFormService.updateFormInstanceContent(new DfId(instanceId), new DfId(templateId), docContentOutputStream, "odt", this.session.getDocbaseName());
			} else {
				inputStream.close();
				inputStream = new FileInputStream(docContent);

				docContentOutputStream = StringUtility.getOutputStream(inputStream);

				printFormService.updateFormInstanceContent(new DfId(instanceId), new DfId(templateId), docContentOutputStream, "xml", this.session.getDocbaseName());
			}
		} finally {
			if (inputStream != null)
				inputStream.close();
		}
	}

	/**
	 * The id list and the type list are each passed through fillWithNullValues before setValue at
	 * the same name and index. The object is stored in attachmentsObjMap under the key from
	 * getFullIndex, and its type name is taken from the object itself.
	 */
	public void setAttachmentObject(String attachmentName, int attachmentIndex, IDfPersistentObject attachmentObject) throws DfException {
		assert (attachmentObject != null) : "Attachment object at index : " + attachmentName + " cannot be null";

		this.attachmentsObjIdList.fillWithNullValues(attachmentName, attachmentIndex);
		this.attachmentsObjIdList.setValue(attachmentName, attachmentIndex, attachmentObject.getObjectId());

		this.attachmentsObjMap.put(this.attachmentsObjIdList.getFullIndex(attachmentName, attachmentIndex), attachmentObject);

		setAttachmentObjectType(attachmentName, attachmentIndex, attachmentObject.getType().getName());
	}

	/**
	 * XML content goes first because that step can itself call save on package or attachment
	 * objects; packages then go before attachments.
	 */
	public void save() throws DfException {
		saveXMLProcessDataContent();
		savePackages();
		saveAttachments();
	}

	/**
	 * Does nothing unless "data_xmlset_oper" is present. Its value must be a map from object-id
	 * strings to DOM documents, and each key is matched against every registered package and
	 * attachment object. A key with no match throws DfException, and a matched object must be an
	 * IDfSysObject or the cast fails.
	 */
	protected void saveXMLProcessDataContent() throws DfException {
		if (!containsTransientData("data_xmlset_oper")) {
			return;
		}

		List pkgList = new ArrayList(this.pkgNameToObjMap.values());
		pkgList.addAll(this.attachmentsObjMap.values());

		Map processDataMap = createProcessDataMap((IDfPersistentObject[]) pkgList.toArray(new IDfPersistentObject[0]));

		Map theDataMap = (Map) getTransientData("data_xmlset_oper");
		for (String key : (Set<String>) theDataMap.keySet()) {
			IDfSysObject pkgObj = (IDfSysObject) processDataMap.get(key);
			if (pkgObj == null) {
				throw new DfException("Cannot determine package/attachment object for: " + key);
			}
			try {
				String formTemplateId = null;
				// For a data key K, the template id is read from the transient key K +
				// "FORM_TEMPLATE_ID"; when it is set, the XML goes to the form service instead of
				// becoming the object's file content.
				if (!StringUtils.isEmpty(formTemplateId = (String) getTransientData(key + "FORM_TEMPLATE_ID"))) {
					Document pkgContent = (Document) theDataMap.get(key);
					IFormService formService = (IFormService) DfClient.getLocalClient().newService(IFormService.class.getName(), this.session.getSessionManager());

					ByteArrayOutputStream fos = new ByteArrayOutputStream();

					saveDocumentUsingXercesSerializer(fos, pkgContent);

					formService.updateFormInstanceContent(pkgObj.getObjectId(), new DfId(formTemplateId), fos, getSession().getDocbaseName());
				} else {
					Document pkgContent = (Document) theDataMap.get(key);
					File pkgFile = convertToFile(this.resourceContext, pkgContent);
					// An existing content type is kept; only an empty one is set to "xml".
					if (StringUtils.isEmpty(pkgObj.getContentType())) {
						pkgObj.setContentType("xml");
					}

					pkgObj.setFile(pkgFile.getPath());
					pkgObj.save();
				}
			} catch (IOException e) {
				// IOException from serialization or file writing is rethrown as DfException, with
				// the key and object id filled into the message placeholders.
				throw new DfException("Could not save package xml content for package name: {0}, package objectid: {1}", new String[] { key, pkgObj == null ? DfId.DF_NULLID.toString() : pkgObj.getObjectId().toString() }, e);
			}
		}
	}

	/**
	 * Keys are object-id strings. If the same id appears twice, the later object replaces the
	 * earlier, so an attachment wins over a package with the same id, because attachments are
	 * added after packages.
	 */
	private static Map<String, IDfPersistentObject> createProcessDataMap(IDfPersistentObject... packages) throws DfException {
		Map map = new HashMap();
		for (IDfPersistentObject pObj : packages) {
			map.put(pObj.getObjectId().toString(), pObj);
		}
		return map;
	}

	/**
	 * Null and non-dirty attachments are skipped. A "FORM" value that converts to null counts as
	 * false, so fetch(null) is not called.
	 */
	private void saveAttachments() throws DfException {
		for (IDfPersistentObject attachmentObject : this.attachmentsObjMap.values()) {
			if ((attachmentObject != null) && (attachmentObject.isDirty())) {
				Boolean isForm = ClassConversionUtils.convertToBoolean(getTransientData("FORM"));

				if ((isForm != null) && (isForm.booleanValue())) {
					attachmentObject.fetch(null);
				}
				attachmentObject.save();
			}
		}
	}

	/**
	 * Same rules as saveAttachments. In addition, a failed save calls fetch(null) on the object
	 * before the original exception is rethrown. HashMap order means the package save order is not
	 * defined.
	 */
	private void savePackages() throws DfException {
		for (IDfPersistentObject pkgObject : this.pkgNameToObjMap.values()) {
			if ((pkgObject != null) && (pkgObject.isDirty())) {
				Boolean isForm = ClassConversionUtils.convertToBoolean(getTransientData("FORM"));

				if ((isForm != null) && (isForm.booleanValue())) {
					pkgObject.fetch(null);
				}
				try {
					pkgObject.save();
				} catch (DfException dfe) {
					pkgObject.fetch(null);
					throw dfe;
				}
			}
		}
	}

	public Object getTransientData(String key) {
		return this.transientData.get(key);
	}

	public boolean containsTransientData(String key) {
		return this.transientData.containsKey(key);
	}

	/**
	 * Keys beginning with "resource." are rejected, because that prefix belongs to entries the
	 * resource context keeps in this same map.
	 */
	public void setTransientData(String key, Object value) {
		validateTransientKey(key);
		this.transientData.put(key, value);
	}

	public void setAttachmentObjectType(String attachmentName, int attachmentIndex, String typeName) {
		this.attachmentsTypeList.fillWithNullValues(attachmentName, attachmentIndex);
		this.attachmentsTypeList.setValue(attachmentName, attachmentIndex, typeName);
	}

	public String getAttachmentObjectType(String attachmentName, int attachmentIndex) {
		return this.attachmentsTypeList.getValue(attachmentName, attachmentIndex);
	}

	private void validateTransientKey(String key) {
		if (key.startsWith("resource."))
			throw new IllegalArgumentException("Transient data cannot be stored with key starting with resource.");
	}

	/**
	 * The temp file comes from ClassConversionUtils.createTempFile with the given resource
	 * context. The stream is closed after serializing, so the file is complete when its path is
	 * handed to setFile.
	 */
	private static File convertToFile(ResourceContext resourceCtx, Document doc) throws DfException, IOException {
		File tempFile = ClassConversionUtils.createTempFile(resourceCtx);
		OutputStream out = new FileOutputStream(tempFile);

		saveDocumentUsingXercesSerializer(out, doc);

		out.close();
		return tempFile;
	}

	/**
	 * Writes indented XML with no XML declaration; a line width of 0 turns off line wrapping in
	 * the Xerces serializer.
	 */
	private static void saveDocumentUsingXercesSerializer(OutputStream os, Document doc) throws IOException {
		OutputFormat format = new OutputFormat();
		format.setIndenting(true);
		format.setLineWidth(0);
		format.setOmitXMLDeclaration(true);
		XMLSerializer serializer = new XMLSerializer(format);
		serializer.setOutputByteStream(os);
		serializer.serialize(doc);
	}

	/**
	 * Only IDfDocument instances get the "crtext" content type; any other object is left
	 * unchanged.
	 */
	protected void setContentTypeToCrtext(IDfPersistentObject pkgObj) throws DfException {
		if ((pkgObj instanceof IDfDocument))
			((IDfDocument) pkgObj).setContentType("crtext");
	}
}
