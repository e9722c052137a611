// Stand-in for the outside forms service: print form templates.
package com.seldevia.services.xforms;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.io.InputStream;

/** Reads the schema of a print form template, which is a repository object. */
public interface IPrintFormTemplateService {

	InputStream getSchemaContentFromTemplate(IDfId templateId, String docbase) throws DfException;
}
