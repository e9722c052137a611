package com.seldevia.bps.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A path in the project's logical notation, turned into a standard XPath. Steps are separated by
 * "/"; a step is an element name, optionally followed by [n] (0-based position), [ALL] (every
 * element of that name, which makes the expression multi-valued) or [LAST]; a step without
 * brackets means [0]. "@name" addresses an attribute. For example "/order/item[ALL]/price"
 * becomes "/order[1]/item/price[1]".
 * <p>
 * One step may hold a condition instead, Node[Attr=value]/Value: the Value of the first Node
 * whose Attr equals value. Then getConditionBaseNode gives the path up to Node,
 * getConditiontExpressionNode the condition "Attr=value" and getConditionAttrNode the path
 * "Value" inside Node.
 */
public class XPathExpression
{
	private final String[] xpathNodeDetails;

	private boolean multiValued = false;

	private String conditionBaseNode;

	private String conditionExpression;

	private String conditionAttrNode;

	public XPathExpression(String logicalPath)
	{
		// The -1 limit keeps trailing empty tokens. A leading "/" yields a first token "", which
		// is kept as step "" so that the XPath stays absolute.
		String[] tokens = logicalPath.split("/", -1);
		List<String> steps = new ArrayList<String>();
		for (int i = 0; i < tokens.length; i++)
		{
			String token = tokens[i];
			int beginIndex = token.indexOf('[');
			String predicate = beginIndex < 0 ? "" : token.substring(beginIndex + 1, token.lastIndexOf(']'));
			// Only a predicate with a name before "=" is a condition. Parsing stops there, so the
			// steps cover only the path before the condition node: "/a/Node[Attr=v]/Value" gives
			// steps "" and "a[1]", base "/a/Node", condition "Attr=v" and attribute path "Value".
			if (predicate.indexOf('=') > 0 && conditionBaseNode == null)
			{
				StringBuilder base = new StringBuilder();
				for (int j = 0; j < i; j++)
					base.append(tokens[j]).append('/');
				// The base is built from the raw tokens, so it stays in the logical notation.
				conditionBaseNode = base.append(token.substring(0, beginIndex)).toString();
				conditionExpression = predicate;
				StringBuilder attrNode = new StringBuilder();
				for (int j = i + 1; j < tokens.length; j++)
					attrNode.append(j > i + 1 ? "/" : "").append(tokens[j]);
				conditionAttrNode = attrNode.toString();
				break;
			}
			steps.add(getStandardStep(token, beginIndex, predicate));
		}
		xpathNodeDetails = steps.toArray(new String[steps.size()]);
	}

	private String getStandardStep(String token, int beginIndex, String predicate)
	{
		// Empty steps, attributes and "." or ".." pass through unchanged.
		if (token.length() == 0 || token.startsWith("@") || token.equals(".") || token.equals(".."))
			return token;
		if (beginIndex < 0)
			return token + "[1]";
		String name = token.substring(0, beginIndex);
		if (predicate.equals("ALL"))
		{
			multiValued = true;
			return name;
		}
		if (predicate.equals("LAST"))
			return name + "[last()]";
		// Positions are 0-based here and 1-based in XPath, so "item[2]" becomes "item[3]". A
		// predicate that is not a number throws NumberFormatException.
		return name + "[" + (Integer.parseInt(predicate) + 1) + "]";
	}

	/**
	 * @return the standard XPath steps; the first one is "" for an absolute path
	 */
	public String[] getXPathNodeDetails()
	{
		return xpathNodeDetails;
	}

	/**
	 * @return the standard XPath
	 */
	String getXPath()
	{
		StringBuilder xpath = new StringBuilder();
		for (int i = 0; i < xpathNodeDetails.length; i++)
			xpath.append(i > 0 ? "/" : "").append(xpathNodeDetails[i]);
		return xpath.toString();
	}

	public boolean isMultiValued()
	{
		return multiValued;
	}

	public boolean isConditon()
	{
		return conditionBaseNode != null;
	}

	public String getConditionBaseNode()
	{
		return conditionBaseNode;
	}

	public String getConditiontExpressionNode()
	{
		return conditionExpression;
	}

	public String getConditionAttrNode()
	{
		return conditionAttrNode;
	}
}
