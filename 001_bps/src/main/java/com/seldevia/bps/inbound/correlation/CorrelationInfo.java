/*
 * Bundles the correlation rules, the query template whose placeholders the rules fill, and the
 * attribute info used to format each value. CorrelationProcessor reads all three to build the
 * workflow lookup query.
 */
package com.seldevia.bps.inbound.correlation;

import com.seldevia.bps.inbound.rule.CorrelationRule;

import java.util.List;
import java.util.Map;

public class CorrelationInfo
{

    private CorrelationRule[] correlationRules;

    private String queryTemplate;

    /**
     * Searched by placeholder through CorrelationRulesProcessor.getCorrectAttributeInfo each time
     * a rule value is substituted into the template.
     */
    private Map<String, List<CorrelationRuleAttributeInfo>> correlationAttrMap;

    public CorrelationInfo(final CorrelationRule[] correlationRules,
            final String finalQueryTemplate,
            final Map<String, List<CorrelationRuleAttributeInfo>> correlationAttrMap)
    {
        super();
        this.correlationRules = correlationRules;
        this.queryTemplate = finalQueryTemplate;
        this.correlationAttrMap = correlationAttrMap;
    }

    public CorrelationRule[] getCorrelationRules()
    {
        return correlationRules;
    }

    public String getQueryTemplate()
    {
        return queryTemplate;
    }

    public Map<String, List<CorrelationRuleAttributeInfo>> getCorrelationAttrMap()
    {
        return correlationAttrMap;
    }

}
