/*
 * Reads EMAIL_TEMPLATE_URN from a config map, finds that email template artifact in the
 * application namespace taken from the URN, and writes its subject, body and content type back
 * into the same map. The map is changed in place, and nothing is added when the URN is empty.
 * Failures during lookup come back as one RuntimeException that wraps the cause.
 */
package com.seldevia.bps.utils;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfLogger;
import com.emc.xcp.artifact.model.artifact.DataModel;
import com.emc.xcp.artifactmanager.IArtifact;
import com.emc.xcp.artifactmanager.IArtifactLocator;
import com.emc.xcp.model.emailtemplate.EmailTemplate;
import com.emc.xcp.model.emailtemplate.Format;
import com.emc.xcp.runtime.artifact.locator.RuntimeArtifactLocator;
import com.emc.xcp.runtime.artifact.locator.Utils;

import java.util.Map;

public class EmailTemplateUtil
{
    public static final String EMAIL_TEMPLATE_MODEL_CATEGORY =
        "com.emc.xcp.artifact.emailtemplate";

    /**
     * Read the model from bundle and set the template
     * information to the config params.
     *
     * @param session
     * @param configParams
     */
    public static void updateEmailTemplateParams(
        final IDfSession session,
        final Map<String, String> configParams)
    {
        // Stays null when the URN is empty, which skips the whole update below.
        DataModel dataModel = null;
        String emailTemplateURN = null;
        try
        {
            emailTemplateURN =
                configParams.get("EMAIL_TEMPLATE_URN");
            DfLogger.debug(null, "Email template URN - {0}",
            new String[]{emailTemplateURN}, null);
            if (!StringUtils.isEmpty(emailTemplateURN))
            {
                // The namespace decides which artifact locator is used for this session.
                String namespace = Utils.getNamespaceFromModelURN(emailTemplateURN);
                DfLogger.debug(null, "Application namespace - {0}",
                    new String[]{namespace}, null);

                //get the artifact locator
                IArtifactLocator artifactLocator = RuntimeArtifactLocator.getArtifactLocator(session, namespace);

                //get the artifact
                IArtifact artifact = artifactLocator.getArtifact(emailTemplateURN);

                if (artifact == null)
                {
                    DfLogger.debug(null, "Could not find artifact with URN {0}.",
                        new String[]{emailTemplateURN}, null);
                    // Caught just below and wrapped again, so callers see the generic message with
                    // this exception as the cause.
                    throw new RuntimeException("Could not find artifact with URN " + emailTemplateURN);
                }

                dataModel = artifact.getDataModel();
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException("Error occured while reading email template from the bundle", e);
        }
        if (dataModel != null)
        {
            // The cast happens outside the try, so a data model of another type throws
            // ClassCastException without being wrapped.
            EmailTemplate emailTemplate = (EmailTemplate) dataModel;
            if (emailTemplate != null)
            {
                //Logic to set subject, body and content type
                configParams.put("SUBJECT_TEMPLATE", emailTemplate.getSubject());
                configParams.put("MESSAGE_BODYTEMPLATE", emailTemplate.getBody());
                Format format = emailTemplate.getFormat();
                // HTML maps to text/html and PLAIN_TEXT to text/plain; any other format stores an
                // empty content type.
                if (format.equals(Format.HTML))
                {
                    configParams.put("EMAIL_CONTENT_TYPE", "text/html");
                }
                else if (format.equals(Format.PLAIN_TEXT))
                {
                    configParams.put("EMAIL_CONTENT_TYPE", "text/plain");
                }
                else
                {
                    configParams.put("EMAIL_CONTENT_TYPE", "");
                }
            }
        }
    }
}
