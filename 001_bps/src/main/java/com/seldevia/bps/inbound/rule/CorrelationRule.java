package com.seldevia.bps.inbound.rule;

import com.seldevia.bps.DataNode;
import com.seldevia.bps.DataNodeCreator;
import com.seldevia.bps.MappingRule;
import com.seldevia.bps.functions.Function;
import com.seldevia.bps.mapper.CorrelationProcessDataNode;

/**
 * Correlation rule: message data nodes are read and the value is matched against one process
 * variable of the running workflows. The placeholder names the spot of the value in the
 * correlation query template.
 */
public class CorrelationRule
{
    private DataNode[] from;

    private CorrelationProcessDataNode to;

    private Function function;

    private int ruleType;

    /** Set when the query template is built, e.g. "%amount-0". */
    private String placeHolder;

    public CorrelationRule(MappingRule rule, DataNodeCreator creator) throws Exception
    {
        function = rule.getFunction();
        String[] fromStr = rule.getFrom();
        from = new DataNode[fromStr.length];
        for (int j = 0; j < fromStr.length; j++)
        {
            from[j] = creator.createDataNode(fromStr[j]);
        }
        to = new CorrelationProcessDataNode(rule.getTo());
        ruleType = rule.getRuleType();
    }

    public DataNode[] getFrom()
    {
        return from;
    }

    public CorrelationProcessDataNode getTo()
    {
        return to;
    }

    public Function getFunction()
    {
        return function;
    }

    public int getRuleType()
    {
        return ruleType;
    }

    public String getPlaceHolder()
    {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder)
    {
        this.placeHolder = placeHolder;
    }
}
