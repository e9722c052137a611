/*
 * Holds the configuration of a service activity: module names, parameter values and their types,
 * input, output and correlation mapping rules, user-defined input and output tree nodes, and input
 * and output schema configs. The constructors chain from widest to narrowest. The six-argument
 * constructor sets the tree-node, correlation-rule and schema arrays to empty. The wider ones then
 * overwrite only the fields whose arguments are non-null. The schema getters split each schema
 * array by whether its target node path begins with "/Process Data", and toString renders
 * everything as multi-line text.
 */
package com.seldevia.bps;

import com.seldevia.bps.functions.FunctionType;
import com.seldevia.bps.functions.Type;
import com.seldevia.bps.schema.SchemaConfig;
import com.seldevia.bps.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class represents the configuration of the service activity.
 */
public class ServiceDefinition {
  /**
   * Platform line separator, shared by toString and the print helpers.
   */
  private static String newline = System.getProperty("line.separator");
  private String name;
  private String runtimeModuleName;
  private String designModuleName;
  private Map<String, String> configParams;
  private Map<String, String> configTypes;
  private MappingRule[] inputMsgCopyRules;
  private MappingRule[] outputMsgCopyRules;
  private MappingRule[] correlationMsgCopyRules;
  private ServiceTreeNode[] userDefinedInputTreeNodes;
  private ServiceTreeNode[] userDefinedOutputTreeNodes;
  private SchemaConfig[] inputSchemas;
  private SchemaConfig[] outputSchemas;

  public ServiceDefinition(String name,
			   String runtimeModuleName,
			   String designModuleName,
			   Map configParams, //key: param name, value: param value
			   Map configTypes, // key: param name, value: param type
			   MappingRule[] inputMsgCopyRules,
			   MappingRule[] outputMsgCopyRules,
			   MappingRule[] correlationMsgCopyRules,
			   ServiceTreeNode[] userDefinedInputTreeNodes,
			   ServiceTreeNode[] userDefinedOutputTreeNodes,
			   SchemaConfig[] inputSchemas,
			   SchemaConfig[] outputSchemas) {
    
    // Chains through the private constructor to the six-argument one, which installs the empty
    // defaults that the null checks below keep.
    this(name, runtimeModuleName, designModuleName,
	 configParams,
	 inputMsgCopyRules, outputMsgCopyRules,
	 userDefinedInputTreeNodes, userDefinedOutputTreeNodes);

    updateCorrelationRules(correlationMsgCopyRules);
    
    if (inputSchemas != null) {
      this.inputSchemas = inputSchemas;
    }
    if (outputSchemas != null) {
      this.outputSchemas = outputSchemas;
    }
    
      // Recomputed from this.configParams, which is an empty map rather than null by this point.
      // This replaces the default-only types built by the six-argument constructor, so
      // caller-supplied types take effect.
      this.configTypes = setConfigTypes(this.configParams, configTypes);
  }

  /**
   * Returns the configuration types required for the connector parameters.
   * @param configParams
   * @param configTypes
   * @return configuration types
   */
  private Map<String, String> setConfigTypes(Map<String, String> configParams, Map<String, String> configTypes) {
    // Builds a fresh map keyed only by configParams' keys: each key gets the string type name,
    // replaced by the given type when it is non-empty. Keys found only in configTypes are dropped.
    // Example: params {a, b} and types {b:"int", c:"x"} give {a: string type name, b:"int"}.
    Map<String, String> tempTypes = new HashMap<String, String>();
    if (configTypes == null) {
      // A null types map is treated as empty, so every parameter gets the default type.
      configTypes = new HashMap<String, String>();
    }
    for (String key : configParams.keySet()) {
      // The default goes in first and is overwritten on the next line only by a non-empty supplied
      // type.
      tempTypes.put(key, Type.getTypeString(FunctionType.DOCUMENTUM_STRING_TYPE));
      if (configTypes.containsKey(key) && !StringUtils.isEmpty(configTypes.get(key))) {
	tempTypes.put(key, configTypes.get(key));
      }
    }
    return tempTypes;
  }
  
  private ServiceDefinition(String name,
		   String runtimeModuleName,
		   String designModuleName,
		   Map configParams, //key: param name, value: param value
		   MappingRule[] inputMsgCopyRules,
		   MappingRule[] outputMsgCopyRules,
		   ServiceTreeNode[] userDefinedInputTreeNodes,
		   ServiceTreeNode[] userDefinedOutputTreeNodes) {
    // Sets the base fields and empty defaults first; tree nodes passed as null leave the empty
    // arrays in place.
    this(name,
	 runtimeModuleName,
	 designModuleName,
	 configParams,
	 inputMsgCopyRules, outputMsgCopyRules);
    if (userDefinedInputTreeNodes != null) {
      this.userDefinedInputTreeNodes = userDefinedInputTreeNodes;
    }
    if (userDefinedOutputTreeNodes != null) {
      this.userDefinedOutputTreeNodes = userDefinedOutputTreeNodes;
    }
  }
  
  public ServiceDefinition(String name,
		   String runtimeModuleName,
		   String designModuleName,
		   Map configParams, //key: param name, value: param value
		   MappingRule[] inputMsgCopyRules,
		   MappingRule[] outputMsgCopyRules) {
    
    this.name = name;
    this.runtimeModuleName = runtimeModuleName;
    this.designModuleName = designModuleName;
    // A null map becomes an empty one, so toString and the wider constructor can iterate it.
    this.configParams = (configParams != null ? configParams : new HashMap<String, String>());
    // With null params, configTypes stays null here. The twelve-argument constructor fills it
    // afterwards, but a direct call to this constructor leaves getConfigTypes returning null.
    if(configParams != null){
      this.configTypes = setConfigTypes(configParams, null);
    }
    
    // Mapping rules are stored as given, with no null substitution, unlike the arrays below.
    this.inputMsgCopyRules = inputMsgCopyRules;
    this.outputMsgCopyRules = outputMsgCopyRules;
    
    // Empty defaults; the wider constructors replace them only with non-null arguments.
    userDefinedInputTreeNodes = new ServiceTreeNode[] {};
    userDefinedOutputTreeNodes = new ServiceTreeNode[] {};
    correlationMsgCopyRules = new MappingRule[]{};
    inputSchemas = new SchemaConfig[] {};
    outputSchemas = new SchemaConfig[] {};   
  }

  public String getName() {
    return name;
  }

  public String getRuntimeModuleName() {
    return runtimeModuleName;
  }

  public String getDesignModuleName() {
    return designModuleName;
  }
  /**
   * Returns a {@code Map} of the configurable parameters with the param name as
   * key and the param values as the map values.
   * @return configParams
   */
  public Map<String, String> getConfigParams() {
    return configParams;
  }
  
  /**
   * Returns a {@code Map} of the configurable parameters and their types.
   * The parameter name is the key and the parameter type is the value.
   * @return configTypes
   */
  public Map<String, String> getConfigTypes() {
    return configTypes;
  }

  public MappingRule[] getInputMsgCopyRules() {
    return inputMsgCopyRules;
  }

  public MappingRule[] getOutputMsgCopyRules() {
    return outputMsgCopyRules;
  }

  public MappingRule[] getCorrelationMsgCopyRules() {
    return correlationMsgCopyRules;
  }
  
  public ServiceTreeNode[] getUserDefinedInputTreeNodes() {
    return userDefinedInputTreeNodes;
  }

  public void setUserDefinedInputTreeNodes(ServiceTreeNode[] treeNodes) {
    userDefinedInputTreeNodes = treeNodes;
  }

  public ServiceTreeNode[] getUserDefinedOutputTreeNodes() {
    return userDefinedOutputTreeNodes;
  }

  public void setUserDefinedOutputTreeNodes(ServiceTreeNode[] treeNodes) {
    userDefinedOutputTreeNodes = treeNodes;
  }
  
  public SchemaConfig[] getInputSchemas() {
    return inputSchemas;
  }
  
  public void setInputSchemas(SchemaConfig[] schemas) {
    inputSchemas = schemas;
  }
  
  /**
   * Keeps input schemas whose target path does not start with "/Process Data". For example,
   * "/Input/x" is kept here, while "/Process Data/x" goes to getInputSchemasForProcessData. The
   * prefix test is case-sensitive.
   */
  public SchemaConfig[] getInputSchemasForServiceData() {
    List<SchemaConfig> schemaConfigs = new ArrayList<SchemaConfig>();
    for (int i = 0; i < inputSchemas.length; i++) {
      SchemaConfig schemaConfig = inputSchemas[i];
      if (!schemaConfig.getTargetNodePath().startsWith(
	  "/Process Data"))
	schemaConfigs.add(schemaConfig);
    }
    // An array of the exact size lets toArray fill it in place and return it.
    SchemaConfig[] returnSchemaConfigs = new SchemaConfig[schemaConfigs
	.size()];
    return schemaConfigs.toArray(returnSchemaConfigs);
  }
  
  /**
   * The complement of getInputSchemasForServiceData: together the two return every input schema
   * once.
   */
  public SchemaConfig[] getInputSchemasForProcessData() {
    List<SchemaConfig> schemaConfigs = new ArrayList<SchemaConfig>();
    for (int i = 0; i < inputSchemas.length; i++) {
      SchemaConfig schemaConfig = inputSchemas[i];
      if (schemaConfig.getTargetNodePath().startsWith(
          "/Process Data"))
        schemaConfigs.add(schemaConfig);
    }
    SchemaConfig[] returnSchemaConfigs = new SchemaConfig[schemaConfigs
	.size()];
    return schemaConfigs.toArray(returnSchemaConfigs);
  }
  
  public SchemaConfig[] getOutputSchemas() {
    return outputSchemas;
  }

  public void setOutputSchemas(SchemaConfig[] schemas) {
    this.outputSchemas = schemas;
  }
  
  /**
   * The same prefix split as for input, applied to outputSchemas.
   */
  public SchemaConfig[] getOutputSchemasForServiceData() {
    List<SchemaConfig> schemaConfigs = new ArrayList<SchemaConfig>();
    for (int i = 0; i < outputSchemas.length; i++) {
      SchemaConfig schemaConfig = outputSchemas[i];
      if (!schemaConfig.getTargetNodePath().startsWith(
          "/Process Data"))
        schemaConfigs.add(schemaConfig);
    }
    SchemaConfig[] returnSchemaConfigs = new SchemaConfig[schemaConfigs
	.size()];
    return schemaConfigs.toArray(returnSchemaConfigs);
  }

  /**
   * The complement of getOutputSchemasForServiceData over outputSchemas.
   */
  public SchemaConfig[] getOutputSchemasForProcessData() {
    List<SchemaConfig> schemaConfigs = new ArrayList<SchemaConfig>();
    for (int i = 0; i < outputSchemas.length; i++) {
      SchemaConfig schemaConfig = outputSchemas[i];
      if (schemaConfig.getTargetNodePath().startsWith(
          "/Process Data"))
        schemaConfigs.add(schemaConfig);
    }
    SchemaConfig[] returnSchemaConfigs = new SchemaConfig[schemaConfigs
	.size()];
    return schemaConfigs.toArray(returnSchemaConfigs);
  }

  /**
   * Output order: module names, each param as a tab-indented name=value line, input rules, output
   * rules, correlation rules, custom input and output nodes, then input and output schemas.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Design Module Name: ");sb.append(designModuleName);sb.append(newline);
    sb.append("Runtime Module Name: ");sb.append(runtimeModuleName);sb.append(newline);
    sb.append("Service Configuration Parameters");sb.append(newline);
    // Iteration order follows the map supplied by the caller; a HashMap gives no fixed order.
    Iterator<String> it = configParams.keySet().iterator();
    while (it.hasNext()) {
      String paramName = it.next();
      String paramValue = configParams.get(paramName);
      sb.append("\t");sb.append(paramName);sb.append("=");sb.append(paramValue);sb.append(newline);
    }
    sb.append("Input Message Copy Rules"); sb.append(newline);
    printCopyRules(this.inputMsgCopyRules, sb);
    sb.append("Output Message Copy Rules"); sb.append(newline);
    printCopyRules(this.outputMsgCopyRules, sb);
    sb.append(newline);
    // Correlation rules follow a blank line and have no heading of their own.
    printCopyRules(this.correlationMsgCopyRules, sb);
    sb.append("Custom Input Message Params"); sb.append(newline);
    printUserDefinedServiceTreeNodes(this.userDefinedInputTreeNodes, sb);
    sb.append("Custom Output Message Params");sb.append(newline);
    printUserDefinedServiceTreeNodes(this.userDefinedOutputTreeNodes, sb);
    sb.append("Input Schema:"); sb.append(newline);
    printSchemaConfigNode(this.inputSchemas, sb);
    sb.append("Output Schema:"); sb.append(newline);
    printSchemaConfigNode(this.outputSchemas, sb);
    return sb.toString();    
  }
  
  /**
   * A null argument keeps the empty array set by the six-argument constructor.
   */
  private void updateCorrelationRules(MappingRule[] correlationRules){
    if(correlationRules != null){
      this.correlationMsgCopyRules = correlationRules;
    }
  }

  /**
   * For each rule, writes the function name, each from-expression on its own line, the to path,
   * and then a blank line.
   */
  private void printCopyRules(MappingRule[] copyRules, StringBuffer sb) {
    for (int i=0; i<copyRules.length; i++) {
      sb.append("Function : ");sb.append(copyRules[i].getFunction().getName());sb.append(newline);
      sb.append("From Expression: ");
      for (int k = 0; k < copyRules[i].getFrom().length; k++) {
	sb.append(copyRules[i].getFrom()[k]);sb.append(newline);
	}
      sb.append("To Path: ");sb.append(copyRules[i].getTo());sb.append(newline);
      sb.append(newline);
    }
  }

  /**
   * Writes six labelled lines per node, with no separator between nodes.
   */
  private void printUserDefinedServiceTreeNodes(ServiceTreeNode[] uDefinedNodes, StringBuffer sb) {
    for (ServiceTreeNode treeNode : uDefinedNodes) {
      sb.append("FullName:").append(treeNode.getFullName()).append(newline);
      sb.append("DisplayName:").append(treeNode.getDisplayName()).append(newline);
      sb.append("Type:").append(treeNode.getType()).append(newline);
      sb.append("Repeating:").append(treeNode.isRepeating()).append(newline);
      sb.append("WritableNode:").append(treeNode.isWritableNode()).append(newline);
      sb.append("Location:").append(treeNode.getNodePath()).append(newline);
    }
  }
  
  /**
   * Appends each schema's own toString directly and adds no separator.
   */
  private void printSchemaConfigNode(SchemaConfig[] schemaConfigs, StringBuffer sb) {
    for (SchemaConfig schemaConfig : schemaConfigs) {
      sb.append(schemaConfig.toString());
    }
  }
}
