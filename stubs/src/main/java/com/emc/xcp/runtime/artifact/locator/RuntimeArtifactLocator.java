// Stand-in for the outside artifact API: finds artifacts as repository objects.
package com.emc.xcp.runtime.artifact.locator;

import com.emc.xcp.artifact.model.artifact.DataModel;
import com.emc.xcp.artifactmanager.IArtifact;
import com.emc.xcp.artifactmanager.IArtifactLocator;
import com.emc.xcp.model.emailtemplate.EmailTemplate;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The model object of an artifact is a dmc_artifact object whose artifact_urn is the URN; its
 * properties are the parallel repeating attributes property_name and property_value. An artifact
 * of the category "emailtemplate" has an EmailTemplate model. The session of the last locator
 * made on a thread is the one that getModelObjectId searches.
 */
public class RuntimeArtifactLocator implements IArtifactLocator {

	private static final ThreadLocal<IDfSession> SESSION = new ThreadLocal<IDfSession>();

	private final IDfSession session;

	private RuntimeArtifactLocator(IDfSession session) {
		this.session = session;
	}

	public static IArtifactLocator getArtifactLocator(IDfSession session, String namespace) {
		SESSION.set(session);
		return new RuntimeArtifactLocator(session);
	}

	/** The ids of the model objects with the URN. */
	public static List<IDfId> getModelObjectId(String urn) throws DfException {
		List<IDfId> ids = new ArrayList<IDfId>();
		IDfPersistentObject model = findModelObject(SESSION.get(), urn);
		if (model != null) {
			ids.add(model.getObjectId());
		}
		return ids;
	}

	public IArtifact getArtifact(String urn) throws DfException {
		IDfPersistentObject model = findModelObject(session, urn);
		if (model == null) {
			return null;
		}
		final Map<String, String> properties = new HashMap<String, String>();
		for (int i = 0; i < model.getValueCount("property_name"); i++) {
			properties.put(model.getRepeatingString("property_name", i), model.getRepeatingString("property_value", i));
		}
		final boolean emailTemplate = "emailtemplate".equals(urn.split(":")[1]);
		return new IArtifact() {
			public DataModel getDataModel() {
				return emailTemplate ? new EmailTemplate(properties) : new DataModel(properties);
			}
		};
	}

	private static IDfPersistentObject findModelObject(IDfSession session, String urn) throws DfException {
		return session.getObjectByQualification("dmc_artifact where artifact_urn = '" + urn.replace("'", "''") + "'");
	}
}
