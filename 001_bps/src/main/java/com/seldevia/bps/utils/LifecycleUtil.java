/*
 * Resolves an application parameter artifact named by a URN in a config map and copies the
 * parameter's value back into that same map. The URN's namespace selects a runtime artifact
 * locator for the session, and any lookup failure surfaces as an unchecked exception.
 */
package com.seldevia.bps.utils;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfLogger;
import com.emc.xcp.artifact.appparameter.model.appparameter.AppParameter;
import com.emc.xcp.artifactmanager.ArtifactDataModel;
import com.emc.xcp.artifactmanager.IArtifact;
import com.emc.xcp.artifactmanager.IArtifactLocator;
import com.emc.xcp.runtime.artifact.locator.RuntimeArtifactLocator;
import com.emc.xcp.runtime.artifact.locator.Utils;

import java.util.Map;

public class LifecycleUtil
{
  /**
   * configParams is both input and output, so the caller must pass a map that accepts put.
   */
  public static void updateLifecycleConfig(IDfSession session, Map<String, String> configParams)
  {
    ArtifactDataModel dataModel = null;
    String lifecycleTemplateURN = null;

    try
    {
      lifecycleTemplateURN = configParams.get("LIFECYCLE_APP_PARAM_URN");
      DfLogger.debug(null, "Lifecycle template URN - {0}", new String[] { lifecycleTemplateURN }, null);

      // A null or empty URN skips the lookup, leaving the map unchanged.
      if (!StringUtils.isEmpty(lifecycleTemplateURN))
      {
        String namespace = Utils.getNamespaceFromModelURN(lifecycleTemplateURN);
        
        DfLogger.debug(null, "Application namespace - {0}", new String[] { namespace }, null);
        IArtifactLocator artifactLocator = RuntimeArtifactLocator.getArtifactLocator(session, namespace);
        
        IArtifact artifact = artifactLocator.getArtifact(lifecycleTemplateURN);
        
        if (artifact == null)
        {
          DfLogger.debug(null, "Could not find artifact with URN {0}.", new String[] { lifecycleTemplateURN }, null);

          // The catch below wraps this exception again, so callers see the bundle-reading message
          // with this one as its cause.
          throw new RuntimeException("Could not find artifact with URN " + lifecycleTemplateURN);
        }

        dataModel = artifact.getArtifactDataModel();
      }
    }
    catch (Exception e) {
      throw new RuntimeException("Error occured while reading lifecycle template from the bundle", e);
    }
    AppParameter lifecycleParameter;
    if (dataModel != null) {
      // This cast sits outside the try, so a data model of another type fails with an unwrapped
      // ClassCastException.
      lifecycleParameter = (AppParameter)dataModel;

      if (lifecycleParameter != null) {
        configParams.put("LIFECYCLE_NAME_CONFIG_PARAM", lifecycleParameter.getValue());
      }
    }
  }
}
