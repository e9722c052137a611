/*
 * Contract for reading process metadata through a repository session, given identifier strings: a
 * target namespace URI, visible package types, and visible variables split into structured-type
 * and primitive-type maps with string keys.
 */
package com.seldevia.bps.inbound.actionHandler;

import com.seldevia.bpm.sdt.IDfPrimitiveType;
import com.seldevia.bpm.sdt.IDfStructuredDataType;
import com.seldevia.fc.client.IDfSession;

import java.util.Map;

public interface ProcessDataHandler {

	public String getTargetNamespaceUri(IDfSession rpSession,
			String metaDataObjectValue);

	public Map<String, String> getVisiblePackageTypes(IDfSession rpSession,
			String metaDataObjectValue, String activityObjectValue);

	public Map<String, IDfStructuredDataType> getSdtVariableTypes(
			IDfSession rpSession, String metaDataObjectValue,
			String activityObjectValue);

	public Map<String, IDfPrimitiveType> getPrimitiveVariableTypes(
			IDfSession rpSession, String metaDataObjectValue,
			String activityObjectValue);

}
