// Stand-in for the outside forms service: electronic form instances.
package com.seldevia.services.xforms;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.io.InputStream;
import java.io.OutputStream;

/** Reads and writes the content of form instances, which are repository objects. */
public interface IFormService {

	InputStream getInstanceContent(IDfId instanceId, IDfId itemId, boolean validate, String docbase) throws DfException;

	void updateFormInstanceContent(IDfId instanceId, IDfId templateId, OutputStream content, String docbase) throws DfException;
}
