package com.seldevia.bps.inbound.rule;

import com.seldevia.bps.DataNodeCreator;
import com.seldevia.bps.MappingRule;

/**
 * Inbound output mapping rule: process data nodes are read and one message data node (the reply)
 * is written. It has the shape of the outbound input rule, whose from and to it shares.
 */
public class OutputRule extends com.seldevia.bps.outbound.rule.InputRule
{
    public OutputRule(MappingRule rule, DataNodeCreator creator) throws Exception
    {
        super(rule, creator);
    }
}
