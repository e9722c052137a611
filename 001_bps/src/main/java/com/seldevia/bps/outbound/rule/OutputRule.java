/*
 * Resolved form of one output mapping rule, the reverse of InputRule: source strings become
 * service-side nodes from the given creator, and the target string becomes a ProcessDataNode.
 * Function, rule type and write option are copied unchanged. AbstractService uses the getters to
 * move service results back into process data.
 */
package com.seldevia.bps.outbound.rule;

import com.seldevia.bps.DataNode;
import com.seldevia.bps.DataNodeCreator;
import com.seldevia.bps.MappingRule;
import com.seldevia.bps.functions.Function;
import com.seldevia.bps.mapper.ProcessDataNode;

public class OutputRule {


	private DataNode[] from;

	private ProcessDataNode to;

	private Function function;

	private int ruleType;

	private int targetWriteOption;

	public OutputRule(MappingRule rule,DataNodeCreator creator) throws Exception {
		function = rule.getFunction();
		String []fromStr = rule.getFrom();
		from = new DataNode[fromStr.length];
		for (int j = 0; j < fromStr.length; j++) {
			from[j] = creator.createDataNode(fromStr[j]);
		}
		to = new ProcessDataNode(rule.getTo());
		ruleType = rule.getRuleType();
		targetWriteOption = rule.getTargetWriteOption();
	}

	public DataNode[] getFrom() {
		return from;
	}

	public Function getFunction() {
		return function;
	}

	public int getRuleType() {
		return ruleType;
	}

	public int getTargetWriteOption() {
		return targetWriteOption;
	}

	public ProcessDataNode getTo() {
		return to;
	}
}
