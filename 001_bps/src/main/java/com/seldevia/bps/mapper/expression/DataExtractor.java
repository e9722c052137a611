package com.seldevia.bps.mapper.expression;

/**
 * Reads a named value of one item (an XML node, a workitem, ...) for the ExpressionEvaluator.
 */
public interface DataExtractor {

	Object getValue(Object item, String attrNode) throws Exception;
}
