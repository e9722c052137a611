/*
 * Builds a DQL query that finds workflow ids matching a set of correlation rules.
 * getCorrelationAttrsMap turns each rule's target into a CorrelationRuleAttributeInfo. It groups
 * them by variable name in insertion order and tags each with a placeholder that
 * getCorrectAttributeInfo later parses back. constructFinalQuery then joins the from, process-id,
 * where and join builders. Each builder numbers aliases s0, s1, … by the map's iteration order, so
 * all of them must be given the same map.
 */
package com.seldevia.bps.inbound.correlation;

import com.seldevia.bpm.IDfProcessEx;
import com.seldevia.bpm.IDfProcessVariableMetaData;
import com.seldevia.bps.MappingRule;
import com.seldevia.bps.functions.FunctionType;
import com.seldevia.bps.mapper.CorrelationProcessDataNode;
import com.seldevia.bps.mapper.ProcessDataNode;
import com.seldevia.bps.utils.StringUtils;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CorrelationRulesProcessor {
    /**
     * The from and join builders use this prefix, while the select, process-id and where builders
     * write the literal "s", so the two must stay equal for the aliases to line up.
     */
    public static final String aliasPrefix = "s";    

    /**
     * Every primitive variable goes to the string element table here, whatever its declared type;
     * SDT variables get their info from CorrelationAttrQuery using the SDT name and attribute
     * expression.
     */
    public static Map<String, List<CorrelationRuleAttributeInfo>> getCorrelationAttrsMap(IDfSession session,
                                                                                         MappingRule[] correlationRules) throws DfException {
        Map<String, List<CorrelationRuleAttributeInfo>> correlationMap = new LinkedHashMap();
        for (MappingRule rule : correlationRules) {
            CorrelationProcessDataNode correlationNode = new CorrelationProcessDataNode(rule.getTo());
            ProcessDataNode to = correlationNode.getNode();
            CorrelationRuleAttributeInfo info = null;
            String varName = correlationNode.getNode().getVariableName();
            if (to.isPrimitiveVariableType()) {
                info = new CorrelationRuleAttributeInfo("dmc_wfsd_element_string", "string_value", FunctionType.DOCUMENTUM_STRING_TYPE, false);
            } else if (to.isVariableOfTypeSDT()) {
                info = CorrelationAttrQuery.createCorrelationAttributeInfo(session, to.getVariableSdtName(),
                                                                           to.getVariableAttrExpr());
            }
            // The index is this info's position within its variable's list, so a second rule on
            // variable "order" gets index 1 and placeholder "%order-1".
            int index = putCorrelationInfoToMap(correlationMap, varName, info);
            // placeholder format: %<variable name>-<index within the variable's list>
            info.setPlaceHolder(new StringBuilder().append("%").append(varName).append("-").append(index).toString());
        }
        return correlationMap;
    }
    
    /**
     * Unlike the overload above, this one reads the primitive variable's metadata from the process
     * object, so the element table and column follow the variable's real primitive type.
     */
    public static Map<String, List<CorrelationRuleAttributeInfo>> getCorrelationAttrsMap(IDfSession session, String processId,
                                                                                         MappingRule[] correlationRules) throws DfException {
        Map<String, List<CorrelationRuleAttributeInfo>> correlationMap = new LinkedHashMap();
        for (MappingRule rule : correlationRules) {
            CorrelationProcessDataNode correlationNode = new CorrelationProcessDataNode(rule.getTo());
            ProcessDataNode to = correlationNode.getNode();
            CorrelationRuleAttributeInfo info = null;
            String varName = to.getVariableName();
            if (to.isPrimitiveVariableType()) {
                // The process object is fetched again for every primitive rule.
                IDfProcessEx processEx = (IDfProcessEx)session.getObject(new DfId(processId));
                IDfProcessVariableMetaData metaData = processEx.getVariableMetaData(varName);
                if (metaData.isPrimitiveType()){
                    int typeId = metaData.getPrimitiveType().getId();
                    info =  getCorrelationRuleAttrInfo(typeId);
                }
            } else if (to.isVariableOfTypeSDT()) {
                info = CorrelationAttrQuery.createCorrelationAttributeInfo(session, to.getVariableSdtName(), 
                                                                           to.getVariableAttrExpr());
                
            }
            int index = putCorrelationInfoToMap(correlationMap, varName, info);
            info.setPlaceHolder(("%" + varName + "-" + index));
        }
        return correlationMap;
    }

    /**
     * Each case pairs a primitive type id with its element table and value column. Any id not
     * listed falls back to the string table, as the string case does.
     */
    public static CorrelationRuleAttributeInfo getCorrelationRuleAttrInfo(int typeId) {
        CorrelationRuleAttributeInfo info = null;
        switch (typeId) {
            case FunctionType.DOCUMENTUM_STRING_TYPE:
                info = new CorrelationRuleAttributeInfo("dmc_wfsd_element_string", "string_value", FunctionType.DOCUMENTUM_STRING_TYPE, false);
                break;
            case FunctionType.DOCUMENTUM_DATE_TYPE:
                info = new CorrelationRuleAttributeInfo("dmc_wfsd_element_date", "date_value", FunctionType.DOCUMENTUM_DATE_TYPE, false);
                break;
            case 5:
                info = new CorrelationRuleAttributeInfo("dmc_wfsd_element_double", "double_value", 5, false);

                break;
            case FunctionType.DOCUMENTUM_INTEGER_TYPE:
                info = new CorrelationRuleAttributeInfo("dmc_wfsd_element_integer", "int_value", FunctionType.DOCUMENTUM_INTEGER_TYPE, false);

                break;
            case 0:
                info = new CorrelationRuleAttributeInfo("dmc_wfsd_element_boolean", "boolean_value", 0, false);

                break;
            default:
                info = new CorrelationRuleAttributeInfo("dmc_wfsd_element_string", "string_value", FunctionType.DOCUMENTUM_STRING_TYPE, false);

        }
        return info;
    }


    /**
     * With two variables the result reads "SELECT distinct s0.workflow_id FROM tA s0, tB s1  WHERE
     * s0.process_id = 'p' AND s1.process_id = 'p' AND <rule clauses> AND s0.workflow_id =
     * s1.workflow_id"; the double space comes from the from clause's trailing space.
     */
    public static String constructFinalQuery(Map<String, List<CorrelationRuleAttributeInfo>> correlationMap, String processId) {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        builder.append("SELECT distinct ");
        // Selecting from s0 alone is enough because the join clause forces every alias to the same
        // workflow_id.
        builder.append("s" + i +"."+ "workflow_id " );        
        builder.append("FROM ");
        builder.append(constructFinalFromClauseForQuery(correlationMap));
        builder.append(" WHERE ");
        builder.append(constructFinalProcessIdClauseForQuery(correlationMap, processId));
        builder.append(" AND ");
        builder.append(constructFinalWhereClauseForQuery(correlationMap));
        String finalJoinClause = constructFinalJoinClauseForQuery(correlationMap);
        // With a single variable the join clause is empty, so the extra AND is skipped.
        if (!StringUtils.isEmpty(finalJoinClause)) {

            builder.append(" AND ");
            builder.append(finalJoinClause);
        }
        return builder.toString();
    }

    /**
     * Emits one process_id condition per map entry, s0 through s(n-1), matching the aliases the
     * from clause declares.
     */
    public static String constructFinalProcessIdClauseForQuery(Map<String, List<CorrelationRuleAttributeInfo>> correlationMap, 
                                                               String processId) {
        StringBuilder builder = new StringBuilder();
        int sizeOfMap = correlationMap.size();
        for (int i = 0; i < sizeOfMap; i++) {
            builder.append("s" + i + ".");
            builder.append("process_id = '" + processId + "'");
                if (i < sizeOfMap - 1)

                    builder.append(" AND ");
            }
        return builder.toString();
    }



    /**
     * All infos of one variable build their conditions against that variable's alias, so they
     * constrain the same row of its element table. Conditions are joined with AND both inside a
     * list and between variables.
     */
    public static String constructFinalWhereClauseForQuery(Map<String, List<CorrelationRuleAttributeInfo>> correlationMap) {
        int index = 0;
        StringBuilder builder = new StringBuilder();
        int mapCount = correlationMap.keySet().size();
        int innerIndex;
        int listCount;
        for (String varName : correlationMap.keySet()) {
            List<CorrelationRuleAttributeInfo> infos = correlationMap.get(varName);
            innerIndex = 0;
            listCount = infos.size();
            for (CorrelationRuleAttributeInfo eachInfo : infos) {
                // The alias index advances only per variable, not per info.
                builder.append(eachInfo.constructQueryClause("s" + index));
                innerIndex++;
                if (innerIndex < listCount) {
                    builder.append(" AND ");
                }
            }
            index++;
            if (index < mapCount) {
                builder.append(" AND ");
            }
        }
        return builder.toString();
    }


    /**
     * Only the first info in each list names the table for that variable's alias. Entries are
     * separated by ", " and the last is followed by a single space.
     */
    public static String constructFinalFromClauseForQuery(Map<String, List<CorrelationRuleAttributeInfo>> correlationMap) {
        int index = 0;
        StringBuilder builder = new StringBuilder();
        int mapCount = correlationMap.keySet().size();
        for (String varName : correlationMap.keySet()) {
            List<CorrelationRuleAttributeInfo> infos = correlationMap.get(varName);
            builder.append((infos.get(0).getElementTypeName() + " " + aliasPrefix + index));
            index++;
            if (index < mapCount)
                builder.append(", ");
            else
                builder.append(" ");
        }
        return builder.toString();
        
    }


    /**
     * Produces an equality for every pair of aliases. For three variables it yields
     * "s0.workflow_id = s1.workflow_id AND s0.workflow_id = s2.workflow_id AND s1.workflow_id =
     * s2.workflow_id"; for one variable it yields an empty string.
     */
    public static String constructFinalJoinClauseForQuery(Map<String, List<CorrelationRuleAttributeInfo>> correlationMap) {
        int size = correlationMap.size();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            for (int j = i + 1; j < size; j++) {
                builder.append(aliasPrefix + i + "." +
                               "workflow_id");
                builder.append(" = ");
                builder.append(aliasPrefix + j + "." +
                               "workflow_id");
                // This AND separates pairs that share the same i.
                if (j < size - 1) {
                    builder.append(" AND ");
                }
            }
            // This AND separates one i's group from the next. The last group with pairs is at i =
            // size - 2, so the AND stops there.
            if (i < size - 2) {
                builder.append(" AND ");
            }
        }
        return builder.toString();
    }


    /**
     * The returned position is what callers use as the placeholder suffix, so infos must never be
     * reordered or removed from a list after placeholders are assigned.
     */
    public static int putCorrelationInfoToMap(Map<String, List<CorrelationRuleAttributeInfo>> correlationMap, 
                                               String varName,
                                               CorrelationRuleAttributeInfo info) {
        List<CorrelationRuleAttributeInfo> list = correlationMap.get(varName);
        if (list == null) {
            list = new ArrayList();
            list.add(info);
            correlationMap.put(varName, list);
            return 0;
        } else {
            list.add(info);
            return (list.size() - 1);

        }
    }     

    /**
     * Builds a parenthesised, single-quoted list such as "('a', 'b')"; an empty set gives "()".
     */
    private static String getQuotedProcessIds(Set<String> processIds) {
        StringBuilder builder = new StringBuilder();
        int size = processIds.size();
        int index = 0;
        builder.append("(");
        for (String processId : processIds) {
            builder.append("'" + processId + "'");
            index++;
            if (index < size)
                builder.append(", ");
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * Reverses a placeholder built by getCorrelationAttrsMap. For "%order-1", the last dash is at
     * 6, the variable name is "order" (skipping the leading "%"), and element 1 of its list is
     * returned. Using lastIndexOf keeps variable names that contain dashes intact.
     */
    public static CorrelationRuleAttributeInfo getCorrectAttributeInfo(Map<String, List<CorrelationRuleAttributeInfo>> correlationAttrMap,
                                                                       String placeHolder) {
        int indexOfDash = placeHolder.lastIndexOf("-");
        String varName = placeHolder.substring(1, indexOfDash);
        int index = Integer.parseInt(placeHolder.substring(indexOfDash + 1));
        List<CorrelationRuleAttributeInfo> infos = correlationAttrMap.get(varName);

        return infos.get(index);
    }


}
