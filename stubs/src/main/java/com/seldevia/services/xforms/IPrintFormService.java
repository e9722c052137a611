// Stand-in for the outside forms service: print form instances.
package com.seldevia.services.xforms;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.io.OutputStream;

/** Writes the content of print form instances, which are repository objects. */
public interface IPrintFormService {

	/** format is the content type of the new content: "odt" or "xml". */
	void updateFormInstanceContent(IDfId instanceId, IDfId templateId, OutputStream content, String format,
			String docbase) throws DfException;
}
