package com.seldevia.bps.inbound.correlation;

import com.seldevia.bps.DataNode;
import com.seldevia.bps.FunctionExecutor;
import com.seldevia.bps.inbound.AbstractTask;
import com.seldevia.bps.inbound.rule.CorrelationRule;
import com.seldevia.fc.client.IDfSession;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CorrelationProcessor
{
    private AbstractTask task;

    public CorrelationProcessor(final AbstractTask task)
    {
        this.task = task;
    }

    private Object getInputNodeValue(final DataNode node) throws Exception
    {
        return task.getInputNodeValue(node);
    }

    /**
     * Fills the placeholders of the correlation query template with the
     * values evaluated from each correlation rule.
     */
    public String getQueryToExecute(final IDfSession session,
            CorrelationInfo info) throws Exception
    {
        CorrelationRule[] rules = info.getCorrelationRules();
        String queryTemplate = info.getQueryTemplate();
        for (CorrelationRule rule : rules)
        {
            List paramValues = new ArrayList();
            for (DataNode fromNode : rule.getFrom())
            {
                paramValues.add(getInputNodeValue(fromNode));
            }
            String placeHolder = rule.getPlaceHolder();
            Object evalValue = FunctionExecutor.executeFunction(session,
                    paramValues.toArray(), rule.getFunction(), rule
                            .getRuleType());
            // Attribute info is looked up even when the value is null; a null value becomes NULL,
            // which no workflow matches. The placeholder is replaced only where no digit follows,
            // so "%v-1" leaves "%v-10" alone.
            CorrelationRuleAttributeInfo attrInfo = CorrelationRulesProcessor
                    .getCorrectAttributeInfo(info.getCorrelationAttrMap(),
                            placeHolder);
            String placeHolderPattern = Pattern.quote(placeHolder) + "(?!\\d)";
            if (evalValue != null)
            {
                queryTemplate = queryTemplate.replaceAll(placeHolderPattern,
                        Matcher.quoteReplacement(attrInfo.getValuesForPlaceHolder(evalValue)));
            }
            else
            {
                queryTemplate = queryTemplate.replaceAll(placeHolderPattern, "NULL");
            }
        }
        return queryTemplate;
    }

}
