package com.seldevia.bps.mapper;

/**
 * The process data target of a correlation rule: the process variable whose stored value
 * identifies the workflow.
 */
public class CorrelationProcessDataNode {
	private ProcessDataNode node;

	public CorrelationProcessDataNode(String path) {
		this.node = new ProcessDataNode(path);
	}

	public ProcessDataNode getNode() {
		return node;
	}

	public String toString() {
		return node.toString();
	}
}
