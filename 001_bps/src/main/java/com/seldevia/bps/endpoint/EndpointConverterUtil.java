/*
 * Looks up the repository object named by the ENDPOINT_URN entry of a caller's map and copies that
 * object's paired property_name/property_value repeating attributes into the same map.
 * updateEndpointParams resolves the URN through RuntimeArtifactLocator and loads the object. It
 * then hands the object to convertEndpointToConfigParams, which writes each pair and adds or
 * rewrites a few derived keys for authentication, public-key and destination-type settings. The
 * map passed in is both the input and the output, so callers see every change in place.
 */
package com.seldevia.bps.endpoint;

import com.seldevia.bps.utils.StringUtils;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfId;
import com.emc.xcp.runtime.artifact.locator.RuntimeArtifactLocator;
import com.emc.xcp.runtime.artifact.locator.Utils;

import java.util.List;
import java.util.Map;

/**
 * Utility class to include the generic methods relating the Endpoints
 */
public class EndpointConverterUtil {

	/**
	 * method to fetch the Endpoint type from the server concerned and store to configParams HashMap
	 */
	public static void updateEndpointParams(final IDfSession session, Map<String,String> configParams){
		IDfSysObject endpointTypeObj = null;
		try {
			String endpointURN = configParams.get("ENDPOINT_URN");
			DfLogger.debug(null, "Endpoint URN - {0}", new String[] { endpointURN }, null);
			// An absent or empty URN skips the lookup and leaves endpointTypeObj null, so the map
			// is left unchanged.
			if(!StringUtils.isEmpty(endpointURN)){
				String namespace = Utils.getNamespaceFromModelURN(endpointURN);
				// The locator is set up for the URN's namespace before the object ids are
				// requested; its return value is not used.
				RuntimeArtifactLocator.getArtifactLocator(session,namespace);
				List<IDfId> objIds = RuntimeArtifactLocator.getModelObjectId(endpointURN);
				// Java assertions run only when enabled, so without them the first id is taken
				// whatever the list size.
				assert objIds.size() == 1 : "There should be only one object id";
				DfLogger.debug(null, "Endpoint object Id - {0}", new String[] { objIds.get(0).getId() }, null);		
				endpointTypeObj = (IDfSysObject)session.getObject(objIds.get(0));				
			}
		} catch (Exception e) {
			// Any failure while resolving or loading the object, checked or not, reaches the
			// caller as an unchecked exception that wraps the cause.
			throw new RuntimeException("Error occurred while fetching endpoint object",e);
		}

		if(endpointTypeObj !=null){
			try {
				convertEndpointToConfigParams(endpointTypeObj,configParams);
			} catch (DfException e) {
				throw new RuntimeException("Error occurred while reading endpoint params", e);
			}			
		}
	}

	private static void convertEndpointToConfigParams(IDfSysObject endpointTypeObj, Map<String,String> configParams) throws DfException {

		// Both repeating attributes are read at the same index, so the name at position i is
		// paired with the value at position i, and a later pair with a name already seen
		// overwrites the earlier value.
		for(int i=0;i<endpointTypeObj.getValueCount("property_name");i++){
			String configParam = endpointTypeObj.getRepeatingString("property_name", i);
			String value = endpointTypeObj.getRepeatingString("property_value", i);
			
			configParams.put(configParam, value);	
			
			//for sftp endpoints, if username is non-empty, there is need to set AUTHENTICATION_REQUIRED flag
			
			if(configParam.equals("USER_NAME")){
				// Example: any non-empty USER_NAME adds AUTHENTICATION_REQUIRED "true", while an
				// empty one adds "false".
				if(!StringUtils.isEmpty(value)){
					configParams.put("AUTHENTICATION_REQUIRED", "true");
				}else{
					configParams.put("AUTHENTICATION_REQUIRED", "false");
				}
			}
			
			if(configParam.equals("AUTHENTICATION_USERNAME_CONFIG_PARAM")){
				if(!StringUtils.isEmpty(value)){
					configParams.put("AUTHENTICATION_TYPE_CONFIG_PARAM", "HTTP_BASIC_AUTHENTICATION");
				}else{
					configParams.put("AUTHENTICATION_TYPE_CONFIG_PARAM", "");
				}
			}
			
			//SFTP Connector support to User public key authentication
			
			//for sftp endpoints, SFTP_USE_PUBLIC_KEY_AUTHENTICATION is set to its own name when the value is "true", otherwise to empty

			
			if(configParam.equals("SFTP_USE_PUBLIC_KEY_AUTHENTICATION")){
				// Only the exact lowercase "true" counts; "TRUE", "yes" or an empty value all
				// store "", which replaces the raw value written above.
				if(!StringUtils.isEmpty(value) && value.equals("true")){
					configParams.put("SFTP_USE_PUBLIC_KEY_AUTHENTICATION", "SFTP_USE_PUBLIC_KEY_AUTHENTICATION");
				}else{
					configParams.put("SFTP_USE_PUBLIC_KEY_AUTHENTICATION", "");
				}
			}
			
			if(configParam.equals("JMS_DESTINATION_TYPE_CONFIG_PARAM")){
				// Only the exact value "Queue" maps to JMS_QUEUE; any other value, including
				// "queue", becomes JMS_TOPIC.
				if(value.equals("Queue")){
					configParams.put("JMS_DESTINATION_TYPE_CONFIG_PARAM", "JMS_QUEUE");
				}else{
					configParams.put("JMS_DESTINATION_TYPE_CONFIG_PARAM", "JMS_TOPIC");	
				}									
			}
		}		
	}
}
