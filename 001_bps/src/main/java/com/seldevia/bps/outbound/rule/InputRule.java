/*
 * Holds one input mapping rule in resolved form. Each source path string becomes a
 * ProcessDataNode, and the target string becomes a service-side node from the given creator.
 * Function, rule type and write option are copied as they are. AbstractService reads these through
 * the getters when moving process data into ServiceData.
 */
package com.seldevia.bps.outbound.rule;

import com.seldevia.bps.DataNode;
import com.seldevia.bps.DataNodeCreator;
import com.seldevia.bps.MappingRule;
import com.seldevia.bps.functions.Function;
import com.seldevia.bps.mapper.ProcessDataNode;

public class InputRule {

	private ProcessDataNode[] from;

	private DataNode to;

	private Function function;

	private int ruleType;

	private int targetWriteOption;

	public InputRule(MappingRule rule,DataNodeCreator creator) throws Exception {
		function = rule.getFunction();
		String []fromStr = rule.getFrom();
		from = new ProcessDataNode[fromStr.length];
		for (int j = 0; j < fromStr.length; j++) {
			from[j] = new ProcessDataNode(fromStr[j]);
		}
		to = creator.createDataNode(rule.getTo());
		ruleType = rule.getRuleType();
		targetWriteOption = rule.getTargetWriteOption();
	}

	public ProcessDataNode[] getFrom() {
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

	public DataNode getTo() {
		return to;
	}
}
