package com.seldevia.bps.inbound.rule;

import com.seldevia.bps.DataNodeCreator;
import com.seldevia.bps.MappingRule;

/**
 * Inbound input mapping rule: message data nodes are read and one process data node is written.
 * It has the shape of the outbound output rule, whose from and to it shares.
 */
public class InputRule extends com.seldevia.bps.outbound.rule.OutputRule
{
    public InputRule(MappingRule rule, DataNodeCreator creator) throws Exception
    {
        super(rule, creator);
    }
}
