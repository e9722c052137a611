/*
 * Classifies an activity's XML content into one of the ContentType kinds by probing fixed paths
 * from the document root. For the two template kinds it then either gathers the object ids the
 * content refers to or rewrites those ids through an old-to-new map and saves the activity.
 * New-style content is handled through ServiceDefinitionDAO: ids sit in config params whose type
 * equals ID, in schema configs, and in module names that are looked up as dmc_module objects with
 * a DQL qualification. Old-style content is handled through ActivityDefinition, whose parameters
 * of type "id" hold the ids. Both public entry points call getContentType first, choose a branch
 * from its answer, and then read the activity content again for that branch.
 */
package com.seldevia.bps;

import com.seldevia.bpm.rtutil.ActivityDefinition;
import com.seldevia.bps.functions.Type;
import com.seldevia.bps.schema.SchemaConfig;
import com.seldevia.bps.utils.StringUtils;
import com.seldevia.bps.utils.XMLUtils;
import com.seldevia.bps.utils.XPathUtils;
import com.seldevia.fc.client.IDfActivity;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class ActivityContentUtils {
    
    /**
     * Result of getContentType; only the first two kinds lead to id collection or rewriting.
     */
    public static enum ContentType { 
        /** The NEW_STYLE_ACTIVITY_TEMPLATE enum literal */
        NEW_STYLE_ACTIVITY_TEMPLATE, 
        /** The OLD_STYLE_ACTIVITY_TEMPLATE enum literal */
        OLD_STYLE_ACTIVITY_TEMPLATE, 
        /** The DASH_BOARD_CONTENT enum literal */
        DASH_BOARD_CONTENT, 
        /** The UNKNOWN_CONTENT_TYPE enum literal */
        UNKNOWN_CONTENT_TYPE 
        
    };
    
    /**
     * Design and runtime module names in this list are not looked up as dmc_module objects in
     * getRefIDsFromServiceDefinition. Module-name config params and schema translators are
     * resolved whatever their name.
     */
    private static final List<String> OOTBModules = Arrays.asList(new String[]    
        {"BOFModuleDesignModule",
        "BOFModuleRuntimeModule",
        "CreateACLOutboundDesignModule",
        "CreateACLOutboundRuntimeModule",
        "CreateFolderTemplateDesignModule",
        "CreateFolderTemplateRuntimeModule",
        "DBDesignModule", 
        "DBInboundDesignModule",
        "DBInboundRuntimeModule",
        "DBRuntimeModule",
        "JDBCDriversModule",
        "DQLInboundDesignModule",
        "DQLInboundRuntimeModule",
        "DQLOutboundDesignModule",
        "DQLOutboundRuntimeModule",
        "EmailInboundDesignModule",
        "EmailInboundRuntimeModule",
        "EmailOutboundDesignModule",
        "EmailOutboundRuntimeModule",
        "FaxOutboundDesignModule",
        "FaxOutboundRuntimeModule",
        "FTPInboundDesignModule",
        "FTPInboundRuntimeModule",
        "FTPOutboundDesignModule",
        "FTPOutboundRuntimeModule",
        "FTPReadDesignModule",
        "FTPReadRuntimeModule",
        "HTTPInboundDesignModule",
        "HTTPInboundRuntimeModule",
        "HTTPOutboundDesignModule",
        "HTTPOutboundRuntimeModule",
        "iCalendarDesignModule",
        "iCalendarRuntimeModule",
        "JMSInboundDesignModule",
        "JMSInboundRuntimeModule",
        "JMSOutboundDesignModule",
        "JMSOutboundRuntimeModule",
        "TIBCOJMSInitialContextModule",
        "LifecycleOutboundDesignModule",
        "LifecycleOutboundRuntimeModule",
        "PackageCopyDesignModule", 
        "PackageCopyRuntimeModule",
        "StartSubProcessDesignModule", 
        "StartSubProcessRuntimeModule",
        "WebServiceDesignModule", 
        "WebServiceInboundDesignModule",
        "WebServiceInboundRuntimeModule", 
        "WebServiceRuntimeModule",
        "WQSkillsRuntimeModule",
        "xPressionDesignModule", 
        "xPressionRuntimeModule"});
    /**
     * Config type string that marks a new-style config param whose value is an object id; such
     * values are collected in getRefIDsFromServiceDefinition and remapped in updateConfigParam.
     */
    private static String ID = Type.getTypeString(3);
    /**
     * Config type string that marks a param whose value is a module name to be resolved to a
     * dmc_module id; both fields are computed once from Type and only compared with equals.
     */
    private static String MODULE_NAME = Type.getTypeString(-6);

    /**
     * Instantiates a new ActivityContentUtils.
     */
    private ActivityContentUtils() {
        // This constructor is intentionally empty.
    }

    /**
     * To get content type.
     *
     * @param activity the activity
     * @return the ContentType
     * @throws DfException the DfException
     */
    public static ContentType getContentType(IDfActivity activity) throws DfException {

        // A null activity or one with no content pages is reported as unknown rather than failing,
        // so callers skip both template branches.
        if (activity == null)
            return ContentType.UNKNOWN_CONTENT_TYPE;

        if (activity.getPageCount() == 0)
            return ContentType.UNKNOWN_CONTENT_TYPE;

        // The stream is closed in finally whether or not classification succeeds, and any error
        // from close is ignored so it cannot replace the result.
        ByteArrayInputStream stream = activity.getContent();

        try {
            return getContentType(stream);
        } finally {
            try {
                stream.close();
            } catch (Throwable throwable) {
            }
        }

    }
    
    /**
     * To get the content type.
     * 
     * @param content the content
     * @return the ContentType
     */
    public static ContentType getContentType(InputStream content) {

        // Any parse or XPath failure, including malformed XML, is swallowed and falls through to
        // UNKNOWN_CONTENT_TYPE, so this overload never throws.
        try {

            Document doc = XMLUtils.parse(content);
            // The checks run in this order and the first match decides; each path is absolute, so
            // e.g. a root activity element with an activity_inspector_configuration child yields
            // OLD_STYLE_ACTIVITY_TEMPLATE.
            Node node = XPathUtils.getSelectSingleNode(doc, "/ServiceDefinition/Name");
            if (node != null) {
                return ContentType.NEW_STYLE_ACTIVITY_TEMPLATE;
            }

            node = XPathUtils.getSelectSingleNode(doc, "/activity/activity_inspector_configuration");
            if (node != null) {
                return ContentType.OLD_STYLE_ACTIVITY_TEMPLATE;
            }

            node = XPathUtils.getSelectSingleNode(doc, "/process[@type='dashboard']");
            if (node != null) {
                return ContentType.DASH_BOARD_CONTENT;
            }

        } catch (Throwable throwable) {
        }

        return ContentType.UNKNOWN_CONTENT_TYPE;
    }
    
    /**
     * To get the references ID.
     * 
     * @param activity the activity
     * @return the String
     * @throws DfException the DfException
     */
    public static String[] getReferredIDs(IDfActivity activity) throws DfException {

        // Dashboard and unknown content match neither branch below, which gives an empty array; a
        // DfException from this call propagates unwrapped because it sits outside the try.
        ContentType contentType = getContentType(activity);

        // A set, so an id referred to by several params or schemas is returned once.
        Set<String> refIDs = new HashSet<String>();

        try {
            // New-style content is loaded from a second getContent call, and module names are
            // resolved with the activity's own session.
            if (contentType == ContentType.NEW_STYLE_ACTIVITY_TEMPLATE) {
                ServiceDefinitionDAO dao = new ServiceDefinitionDAO();
                ServiceDefinition sd = dao.load(activity.getContent());
                refIDs.addAll(getRefIDsFromServiceDefinition(sd, activity.getSession()));
            } else if (contentType == ContentType.OLD_STYLE_ACTIVITY_TEMPLATE) {

                refIDs.addAll(getRefIDsFromActivityDefinition(activity.getContent()));
            }

            /* Remove null ids */
            refIDs = removeNullIDs(refIDs);

        } catch (Throwable throwable) {
            // Any failure inside the branches, including DfException from the module lookups, is
            // wrapped with the activity id and the cause kept.
            throw new RuntimeException("Error occured while getting reference ids for activity: "
                    + activity.getObjectId().getId(), throwable);
        }
        // Element order follows the set's iteration and carries no meaning.
        return refIDs.toArray(new String[refIDs.size()]);
    }

    /**
     * 
     * @param activity the activity
     * @param refMap the refMap
     * @throws DfException the DfException
     */
    public static void updateReferenceIDs(IDfActivity activity,
                                          Map<String, String> refMap)
                                                  throws DfException {

        // A null map is a no-op; an empty map still makes template content reload, re-serialise
        // and save unchanged.
        if (refMap == null)
            return;

        ContentType contentType = getContentType(activity);

        // Unknown and dashboard content is left untouched; only the two template kinds are
        // rewritten and saved.
        if (contentType == ContentType.NEW_STYLE_ACTIVITY_TEMPLATE
                || contentType == ContentType.OLD_STYLE_ACTIVITY_TEMPLATE) {
            // Output buffer for the new-style path; the old-style path replaces it with the buffer
            // that ActivityDefinition.save returns.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {

                // Read with a second getContent call, since getContentType closed the stream it
                // used.
                ByteArrayInputStream is = activity.getContent();

                if (contentType == ContentType.NEW_STYLE_ACTIVITY_TEMPLATE) {
                    ServiceDefinitionDAO dao = new ServiceDefinitionDAO();
                    ServiceDefinition sd = dao.load(is);
                    sd = getUpdatedServiceDefinition(sd, refMap);
                    dao.save(sd, os);
                } else if (contentType == ContentType.OLD_STYLE_ACTIVITY_TEMPLATE) {

                    ActivityDefinition defn = getUpdatedActivityDefinition(is, refMap);
                    os = defn.save();
                }

                is.close();

                // The rewritten bytes replace the activity's content and the object is saved
                // before the buffer is closed; a failure anywhere in this block surfaces as a
                // RuntimeException naming the activity.
                activity.setContent(os);
                activity.save();

                os.close();
            } catch (Throwable throwable) {
                throw new RuntimeException("Error occured while updating reference ids for activity: "
                        + activity.getObjectId().getId());
            }
        }
    }

    /**
     * @param is
     * @param oldObjIDToNewObjIDMap
     * @throws Exception
     */
    private static ActivityDefinition getUpdatedActivityDefinition(ByteArrayInputStream is, Map<String, String> oldObjIDToNewObjIDMap)
                                                                                                                                      throws Exception {
        ActivityDefinition defn = new ActivityDefinition();
        // Parameters are scanned by index, and only those whose type is exactly "id" are remapped.
        defn.load(is);

        for (int i = 0; i < defn.getParameterCount(); i++) {

            if (defn.getParameterType(i).equals("id")) {
                List<String> values = defn.getParameterValues(i);
                if (values != null) {
                    List<String> newValues = new ArrayList<String>();
                    // Each value found in the map is swapped and the others are kept in place, so
                    // size and order stay the same; e.g. values [A, B] with map {A→X} become [X,
                    // B].
                    for (String value : values) {
                        if (oldObjIDToNewObjIDMap.containsKey(value)) {
                            value = oldObjIDToNewObjIDMap.get(value);
                        }
                        newValues.add(value);
                    }

                    // The new list replaces the parameter's values; a null value list is left
                    // untouched.
                    defn.setParameterValues(i, newValues);
                }
            }
        }
        return defn;
    }

    /**
     * @param currSerDef
     * @param oldObjIDToNewObjIDMap
     * @return
     */
    private static ServiceDefinition getUpdatedServiceDefinition(ServiceDefinition currSerDef, Map<String, String> oldObjIDToNewObjIDMap) {
        
        // Only id-typed config params and schema object ids are remapped; every other part of the
        // definition is passed to the new ServiceDefinition as read.
        Map<String, String> configParams = currSerDef.getConfigParams();

        SchemaConfig[] inputSchemas = currSerDef.getInputSchemas();
        SchemaConfig[] outputSchemas = currSerDef.getOutputSchemas();
        
        Map<String, String> configTypeMap = currSerDef.getConfigTypes();
        // Writes replacements directly into the configParams map, which is then passed to the new
        // definition.
        updateConfigParam(configParams, configTypeMap, oldObjIDToNewObjIDMap);

        inputSchemas = getUpdatedSchemaConfig(inputSchemas, oldObjIDToNewObjIDMap);
        outputSchemas = getUpdatedSchemaConfig(outputSchemas, oldObjIDToNewObjIDMap);
        
        return new ServiceDefinition(currSerDef.getName(), 
                                     currSerDef.getRuntimeModuleName(), 
                                     currSerDef.getDesignModuleName(), 
                                     configParams, 
                                     currSerDef.getConfigTypes(), 
                                     currSerDef.getInputMsgCopyRules(), 
                                     currSerDef.getOutputMsgCopyRules(), 
                                     currSerDef.getCorrelationMsgCopyRules(), 
                                     currSerDef.getUserDefinedInputTreeNodes(), 
                                     currSerDef.getUserDefinedOutputTreeNodes(),
                                     inputSchemas,
                                     outputSchemas);
        
    }

    /**
     * @param configParams
     * @param configNameToTypeMap
     * @param oldObjIDToNewObjIDMap
     */
    private static void updateConfigParam(Map<String, String> configParams, Map<String, String> configNameToTypeMap,
                                   Map<String, String> oldObjIDToNewObjIDMap) {
        // Values are only replaced under keys that already exist, so no keys are added or removed
        // during the loop.
        for (String configName : configParams.keySet()) {
            String value = configParams.get(configName);
            // A param is remapped only when its type equals ID and its current value is a key of
            // the map; e.g. with map {A→X}, an ID-typed value A becomes X while an ID-typed value
            // B stays B.
            if(ID.equals(configNameToTypeMap.get(configName)) && oldObjIDToNewObjIDMap.containsKey(value)) {
                configParams.put(configName, oldObjIDToNewObjIDMap.get(value));
            }            
        }        
    }

    /**
     * @param schemas
     * @param refMap 
     * @return 
     */
    private static SchemaConfig[] getUpdatedSchemaConfig(SchemaConfig[] schemas, Map<String, String> refMap) {
        // Returns a new array of the same length and order: a schema whose object id is in the map
        // is rebuilt through its builder with the new id, and the others are reused as they are.
        List<SchemaConfig> updatedSchemas = new ArrayList<SchemaConfig>();
        
        for(SchemaConfig config : schemas) {
            if(refMap.containsKey(config.getObjectID())) {
                updatedSchemas.add(config.getBuilder().setObjectID(refMap.get(config.getObjectID())).build());
            } else {
                updatedSchemas.add(config);
            }
        }
        
        return updatedSchemas.toArray(new SchemaConfig[updatedSchemas.size()]);
    }

    /**
     * @param content
     * @return
     * @throws Exception
     */
    private static List<String> getRefIDsFromActivityDefinition(ByteArrayInputStream content) throws Exception {
        // Collects the values of every "id"-typed parameter, including empty entries and
        // duplicates; the caller's set and removeNullIDs discard those later.
        List<String> refObjIDs = new ArrayList<String>();
        ActivityDefinition defn = new ActivityDefinition();
        defn.load(content);

        for (int i = 0; i < defn.getParameterCount(); i++) {
            if (defn.getParameterType(i).equals("id") && defn.getParameterValues(i) != null) {
                refObjIDs.addAll(defn.getParameterValues(i));
            }
        }

        return refObjIDs;
    }

    /**
     * @param sd
     * @param session
     * @return
     * @throws DfException
     */
    private static List<String> getRefIDsFromServiceDefinition(ServiceDefinition sd, IDfSession session) throws DfException {
        
        List<String> refObjIDs = new ArrayList<String>();
        Map<String, String> configTypeMap = sd.getConfigTypes();
        Map<String, String> configValueMap = sd.getConfigParams();
        
        // Id-typed params add their value directly; module-name-typed params are resolved through
        // the session, and names with no matching module are skipped.
        for (String configName : configValueMap.keySet()) {
            if(ID.equals(configTypeMap.get(configName))) {
                refObjIDs.add(configValueMap.get(configName));
            } else if (MODULE_NAME.equals(configTypeMap.get(configName))) {
                refObjIDs.addAll(convertModuleNamesToRefObjID(session, configValueMap.get(configName)));
            } 
        }
        
        // Design and runtime module names outside OOTBModules are resolved one at a time; unlike
        // convertModuleNamesToRefObjID this keeps the not-found result, and removeNullIDs drops it
        // later.
        if(! OOTBModules.contains(sd.getDesignModuleName())) {
            refObjIDs.add(convertModuleNameToRefObjID(session, sd.getDesignModuleName()));
        }
        
        if(! OOTBModules.contains(sd.getRuntimeModuleName())) {
            refObjIDs.add(convertModuleNameToRefObjID(session, sd.getRuntimeModuleName()));
        }        

        addSchemaConfig(session, refObjIDs, sd.getInputSchemas());
        addSchemaConfig(session, refObjIDs, sd.getOutputSchemas());
        
        return refObjIDs;
    }

    /**
     * @param session
     * @param refObjIDs
     * @param configs
     * @throws DfException
     */
    private static void addSchemaConfig(IDfSession session, List<String> refObjIDs, SchemaConfig...configs)
            throws DfException {
        // Each schema adds two entries, its object id and the dmc_module id of its translator
        // name; either may be empty or the not-found result, and removeNullIDs removes both cases.
        for(SchemaConfig config : configs) {
            refObjIDs.add(config.getObjectID());
            refObjIDs.add(convertModuleNameToRefObjID(session, config.getTranslator()));
        }
    }

    /**
     * @param refObjIDs
     * @return
     */
    private static Set<String> removeNullIDs(Set<String> refObjIDs) {
        // Keeps only ids that are non-empty and differ from the not-found result of
        // convertModuleNameToRefObjID, and builds a new set instead of editing the input.
        Set<String> newRefObjIDs = new HashSet<String>();
        for (String refObjID : refObjIDs) {
            if (! StringUtils.isEmpty(refObjID) && !"0000000000000000".equals(refObjID)) {
                newRefObjIDs.add(refObjID);
            }
        }
        return newRefObjIDs;
    }

    /**
     * @param session
     * @param moduleNames
     * @return
     * @throws DfException
     */
    private static List<String> convertModuleNamesToRefObjID(IDfSession session, String...moduleNames) throws DfException {
        // Names that resolve to the not-found result are left out, so only ids of modules that
        // exist are returned; an empty name is dropped the same way.
        List<String> refIDs = new ArrayList<String>();
        for(String moduleName : moduleNames) {
            String strId = convertModuleNameToRefObjID(session, moduleName);
            if(!strId.equals("0000000000000000")){
                refIDs.add(strId);
            }
        }
        return refIDs;
    }

    /**
     * @param session
     * @param moduleName
     * @return
     * @throws DfException
     */
    private static String convertModuleNameToRefObjID(IDfSession session, String moduleName) throws DfException {
        // An empty name skips the query, and the id is taken from the object matched by the
        // qualification.
        if (! StringUtils.isEmpty(moduleName)) {
            // Single quotes are doubled so the name stays a DQL string literal
            IDfPersistentObject obj = session.getObjectByQualification("dmc_module where object_name = '" + moduleName.replace("'", "''") + "'");
            if (obj != null) {
                return obj.getObjectId().getId();
            }
        }
        // Not-found result; convertModuleNamesToRefObjID and removeNullIDs compare against this
        // exact string.
        return "0000000000000000";
    }    
    
}
