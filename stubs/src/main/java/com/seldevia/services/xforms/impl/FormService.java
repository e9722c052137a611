// Stand-in for the outside forms service: form instance and template content kept as repository content.
package com.seldevia.services.xforms.impl;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.impl.DfService;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.services.xforms.IFormService;
import com.seldevia.services.xforms.IPrintFormService;
import com.seldevia.services.xforms.IPrintFormTemplateService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The forms services of one session manager. A form instance's data is the content of the
 * instance object; a print form template's schema is the content of the template object.
 */
public class FormService extends DfService implements IFormService, IPrintFormService, IPrintFormTemplateService {

	/** The content of the instance; the item and the validate flag do not change it here. */
	public InputStream getInstanceContent(IDfId instanceId, IDfId itemId, boolean validate, String docbase) throws DfException {
		return getContent(instanceId, docbase);
	}

	public void updateFormInstanceContent(IDfId instanceId, IDfId templateId, OutputStream content, String docbase) throws DfException {
		updateFormInstanceContent(instanceId, templateId, content, "xml", docbase);
	}

	public void updateFormInstanceContent(IDfId instanceId, IDfId templateId, OutputStream content, String format,
			String docbase) throws DfException {
		IDfSessionManager sessionManager = getSessionManager();
		IDfSession session = sessionManager.getSession(docbase);
		try {
			IDfSysObject instance = (IDfSysObject) session.getObject(instanceId);
			instance.setContentType(format);
			instance.setContent((ByteArrayOutputStream) content);
			instance.save();
		} finally {
			sessionManager.release(session);
		}
	}

	public InputStream getSchemaContentFromTemplate(IDfId templateId, String docbase) throws DfException {
		return getContent(templateId, docbase);
	}

	private InputStream getContent(IDfId objectId, String docbase) throws DfException {
		IDfSessionManager sessionManager = getSessionManager();
		IDfSession session = sessionManager.getSession(docbase);
		try {
			return ((IDfSysObject) session.getObject(objectId)).getContent();
		} finally {
			sessionManager.release(session);
		}
	}
}
