/*
 * Builds, once and in its constructor, what is needed to process inbound messages for one receive
 * activity. It creates input and output mapping rules and correlation rules from the activity's
 * service definition. It also creates schema definitions keyed by target node path. Correlation
 * rules get placeholders and a final query template only when the registered inbound action
 * handler is a DocbaseInboundActionHandler; that path reads process variable metadata through the
 * session. After construction the getters hand out the stored arrays, the CorrelationInfo and the
 * map views directly. The only state that changes later is the config parameter cache.
 */
package com.seldevia.bps.inbound;

import com.seldevia.bpm.IDfProcessEx;
import com.seldevia.bpm.IDfProcessVariableMetaData;
import com.seldevia.bps.DataNodeCreator;
import com.seldevia.bps.MappingRule;
import com.seldevia.bps.ServiceDefinition;
import com.seldevia.bps.inbound.actionHandler.DocbaseInboundActionHandler;
import com.seldevia.bps.inbound.actionHandler.HandlerRegistry;
import com.seldevia.bps.inbound.actionHandler.InboundActionHandler;
import com.seldevia.bps.inbound.correlation.CorrelationAttrQuery;
import com.seldevia.bps.inbound.correlation.CorrelationInfo;
import com.seldevia.bps.inbound.correlation.CorrelationRuleAttributeInfo;
import com.seldevia.bps.inbound.correlation.CorrelationRulesProcessor;
import com.seldevia.bps.inbound.rule.CorrelationRule;
import com.seldevia.bps.inbound.rule.InputRule;
import com.seldevia.bps.inbound.rule.OutputRule;
import com.seldevia.bps.mapper.ProcessDataNode;
import com.seldevia.bps.schema.SchemaConfig;
import com.seldevia.bps.schema.SchemaDefinition;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class contains the information about an Activity in a Business Process
 * which will be used by BPS framework to process inbound messages as per the
 * configuration
 * 
 */
public class ActivityProcessingInfo
{

    /** Contains information about Activity */
    private ReceiveActivityInfo activityInfo;

    /** Array of Input Rules */
    private InputRule[] inputRules = null;

    /** Array of Output Rules */
    private OutputRule[] outputRules = null;

    /** Object containing information about Correlation Rules */
    private CorrelationInfo correlationInfo = null;

    /**
     * Filled only through addConfigParam and read through getConfigParam; a LinkedHashMap, so
     * entries keep the order in which names were first added.
     */
    private Map<String, Object> configParamCache;

    /**
     * Keyed by each input SchemaConfig's target node path; if two configs share a path, the later
     * one replaces the earlier.
     */
    private Map<String, SchemaDefinition> inputSchemaDef;

    private Map<String, SchemaDefinition> outputSchemaDef;

    /**
     * Constructor
     * 
     * @param session
     *            IDfSession
     * @param activityInfo
     *            ReceiveActivityInfo
     * @throws Exception
     *             exception
     */
    public ActivityProcessingInfo(IDfSession session,
            ReceiveActivityInfo activityInfo, DataNodeCreator dataNodeCreator)
            throws Exception
    {
        this.activityInfo = activityInfo;
        configParamCache = new LinkedHashMap<String, Object>();
        // Rules are built in the service definition's order; an exception from any rule
        // constructor aborts construction, so no partly built instance is returned.
        setInputRules(activityInfo.getServiceDef(), dataNodeCreator);
        setOutputRules(activityInfo.getServiceDef(), dataNodeCreator);

        // Needs the session and process id because, for the docbase handler, each correlated
        // variable's type is looked up on the process object.
        setCorrelationRules(session, activityInfo.getServiceDef(),
                activityInfo.getProcessId(), dataNodeCreator);

        inputSchemaDef = addInputSchemaDefinition(session, activityInfo
                .getServiceDef());
        outputSchemaDef = addOutputSchemaDefinition(session, activityInfo
                .getServiceDef());
    }

    /**
     * Returns the array of Input Rules.
     * 
     * @return InputRule[]
     */
    public InputRule[] getInputRules() throws Exception
    {
        return inputRules;
    }

    /**
     * Returns the array of Output Rules
     * 
     * @return OutputRule[]
     */
    public OutputRule[] getOutputRules() throws Exception
    {
        return outputRules;
    }

    /**
     * Returns the CorrelationInfo object containing the Correrlation Rules.
     * 
     * @param session
     *            IDfSession
     * @return CorrelationInfo
     * @throws Exception
     *             exception.
     */
    public CorrelationInfo getCorrelationRules(IDfSession session)
            throws Exception
    {
        return correlationInfo;
    }

    /**
     * Synchronized so concurrent writers do not corrupt the map; putting an existing name replaces
     * its value.
     */
    public synchronized void addConfigParam(String configName, Object value)
    {
        configParamCache.put(configName, value);
    }

    public Object getConfigParam(String configName)
    {
        // Returns null both for an unknown name and for a name stored with a null value.
        return configParamCache.get(configName);
    }

    public ReceiveActivityInfo getReceiveActivityInfo()
    {

        return this.activityInfo;
    }

    public Set<String> getInputSchemaDefKeySet()
    {
        // Returns the map's live key view, not a copy.
        return this.inputSchemaDef.keySet();
    }

    public SchemaDefinition getInputSchemaDef(String key)
    {
        return this.inputSchemaDef.get(key);
    }

    public Collection<SchemaDefinition> getInputSchemaDefValues()
    {
        return this.inputSchemaDef.values();
    }

    public SchemaDefinition getOutputSchemaDef(String key)
    {
        return this.outputSchemaDef.get(key);
    }

    public Set<String> getOutputSchemaDefKeySet()
    {
        return this.outputSchemaDef.keySet();
    }

    public Collection<SchemaDefinition> getOutputSchemaDefValues()
    {
        return this.outputSchemaDef.values();
    }

    /**
     * Private utility method to set input rules
     * 
     * @param serviceDef
     *            ServiceDefinition
     * @throws Exception
     *             exception
     */
    private void setInputRules(ServiceDefinition serviceDef,
            DataNodeCreator dataNodeCreator) throws Exception
    {
        List<InputRule> rules = new ArrayList<InputRule>();

        for (MappingRule rule : serviceDef.getInputMsgCopyRules())
        {
            rules.add(new InputRule(rule, dataNodeCreator));
        }

        // An empty rule list yields a zero-length array rather than null, so callers can iterate
        // without a null check.
        inputRules = rules.toArray(new InputRule[0]);
    }

    /**
     * Private utility method to set output rules
     * 
     * @param serviceDef
     *            ServiceDefinition
     * @throws Exception
     *             exception
     */
    private void setOutputRules(ServiceDefinition serviceDef,
            DataNodeCreator dataNodeCreator) throws Exception
    {
        List<OutputRule> rules = new ArrayList<OutputRule>();

        for (MappingRule rule : serviceDef.getOutputMsgCopyRules())
        {
            rules.add(new OutputRule(rule, dataNodeCreator));
        }

        outputRules = rules.toArray(new OutputRule[0]);
    }

    /**
     * Private utility method to set correlation rules
     * 
     * @param session
     *            IDfSession
     * @param serviceDef
     *            ServiceDefinition
     * @throws Exception
     *             exception
     */
    private void setCorrelationRules(IDfSession session,
            ServiceDefinition serviceDef, String processId,
            DataNodeCreator dataNodeCreator) throws Exception
    {
        // The handler is read once per call; it decides whether placeholders and the correlation
        // map are built at all. For any other handler type, the rules are kept, the map stays
        // empty and the query template stays "".
        InboundActionHandler actionHandler = HandlerRegistry.getInstance()
                .getActionHandler();
        Map<String, List<CorrelationRuleAttributeInfo>> correlationMap = new LinkedHashMap<String, List<CorrelationRuleAttributeInfo>>();
        String finalQueryTemplate = "";
        List<CorrelationRule> rules = new ArrayList<CorrelationRule>();
        for (MappingRule rule : serviceDef.getCorrelationMsgCopyRules())
        {
            CorrelationRule cRule = new CorrelationRule(rule, dataNodeCreator);
            if (actionHandler instanceof DocbaseInboundActionHandler)
            {
                ProcessDataNode processDataNode = cRule.getTo()
                        .getNode();
                CorrelationRuleAttributeInfo info = null;
                // The variable name groups rules in correlationMap and forms part of the
                // placeholder.
                String varName = processDataNode.getVariableName();
                // For a primitive variable the process object is fetched by id to read the
                // variable's metadata; info is set only if that metadata also reports a primitive
                // type, otherwise it stays null.
                if (processDataNode.isPrimitiveVariableType())
                {
                    IDfProcessEx processEx = (IDfProcessEx) session
                            .getObject(new DfId(processId));
                    IDfProcessVariableMetaData metaData = processEx
                            .getVariableMetaData(varName);
                    if (metaData.isPrimitiveType())
                    {
                        int typeId = metaData.getPrimitiveType().getId();
                        info = CorrelationRulesProcessor
                                .getCorrelationRuleAttrInfo(typeId);
                    }
                }
                else if (processDataNode.isVariableOfTypeSDT())
                {
                    // For a structured-data-type variable, the attribute info is built from the
                    // type name and the attribute expression on the node.
                    info = CorrelationAttrQuery.createCorrelationAttributeInfo(
                            session, processDataNode.getVariableSdtName(),
                            processDataNode.getVariableAttrExpr());
                }

                // The returned index makes the placeholder; for example, an index of 2 for
                // variable orderId gives "%orderId-2". The rule and its info get the same string
                // so the query template can later be matched to the rule's value.
                int index = CorrelationRulesProcessor
                        .putCorrelationInfoToMap(correlationMap, varName, info);
                cRule.setPlaceHolder("%" + varName + "-" + index);
                // info must be non-null here, so every correlated variable has to resolve either
                // to primitive metadata or to an SDT attribute.
                info.setPlaceHolder("%" + varName + "-" + index);
            }
            rules.add(cRule);
        }
        if (actionHandler instanceof DocbaseInboundActionHandler)
        {
            // Built once after all rules are processed, from the map in the order variables were
            // first added, and scoped by the process id.
            finalQueryTemplate = CorrelationRulesProcessor
                    .constructFinalQuery(correlationMap, processId);
        }
        // Always created, even with no correlation rules: the array is then empty and the template
        // is "".
        correlationInfo = new CorrelationInfo(
                rules.toArray(new CorrelationRule[0]), finalQueryTemplate,
                correlationMap);
    }

    private Map<String, SchemaDefinition> addInputSchemaDefinition(
            IDfSession session, ServiceDefinition serviceDefn) throws Exception
    {

        // HashMap, so the order of getInputSchemaDefKeySet and getInputSchemaDefValues does not
        // follow the config order.
        Map<String, SchemaDefinition> schemaDefns = new HashMap<String, SchemaDefinition>();
        SchemaDefinition defn;
        // Each SchemaConfig is turned into a SchemaDefinition using the session; with no configs
        // the result is an empty map, not null.
        for (SchemaConfig config : serviceDefn.getInputSchemasForServiceData())
        {
            defn = new SchemaDefinition(session, config);
            schemaDefns.put(config.getTargetNodePath(), defn);
        }

        return schemaDefns;

    }

    private Map<String, SchemaDefinition> addOutputSchemaDefinition(
            IDfSession session, ServiceDefinition serviceDefn) throws Exception
    {

        Map<String, SchemaDefinition> schemaDefns = new HashMap<String, SchemaDefinition>();
        SchemaDefinition defn;
        // Same as the input side, but over the output schema configs; duplicate target paths keep
        // the last definition.
        for (SchemaConfig config : serviceDefn.getOutputSchemasForServiceData())
        {
            defn = new SchemaDefinition(session, config);
            schemaDefns.put(config.getTargetNodePath(), defn);
        }

        return schemaDefns;

    }

}
