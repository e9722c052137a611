package com.seldevia.bps.inbound.messageStore;

import com.seldevia.bps.DataNode;
import com.seldevia.bps.utils.StringUtils;
import com.seldevia.bps.utils.XPathExpression;

import java.util.HashMap;

/**
 * A mapping value resolved either to a constant or to a full-name XPath, optionally paired with an
 * XPath applied inside an attached input schema document.
 */
public class GenericDataNode implements DataNode {
	private String treeNode;
	private XPathExpression proprieteryXPathForSchema;
	private boolean xpathExpressionContainAll = false;
	/**
	 * Shared by all instances and never cleared, so every distinct logical path seen stays cached;
	 * HashMap is not synchronized across threads.
	 */
	private static HashMap<String,String> fullNameXPaths = new HashMap<String, String>();

	// Constants - no mapping
	private String constantValue;
	private boolean isConstant = false;
	
	public GenericDataNode(String nodeValue, String[] targetNodePaths) {
		if (StringUtils.isConstant(nodeValue)) {
			isConstant = true;
			constantValue = StringUtils.unescapeConstantValue(nodeValue);
		}
		else {
			evaluateXPath(targetNodePaths, nodeValue);
		}
	}
	
	private void evaluateXPath(String[] targetNodePaths, String nodeValue) {
		/* 
		 * Check if the xpath mapping value for this node contains Input Schema
		 * Eg: Evaluate a mapping value for a name node 
		 * /payload[1]/request[1]/persons[1]/[ALL]/person[1]/name[1]/firstName[1]
		 * Here the all persons node data should be get from Input scheam
		 * So this mapping value "/payload[1]/request[1]/persons[1]" should match 
		 * the target xpath in input schema. Then we should apply the
		 * property xpath of Input Schema which we get by removing 
		 * "/payload[1]/request[1]/persons[1]" from the full name xpath
		 * "/payload[1]/request[1]/persons[1]/[ALL]/person[1]/name[1]/firstName[1]"
		 * So next step should be removing "/payload[1]/request[1]/persons[1]" 
		 * 
		 * Else if the mapping value is pure xpath (mapping value contains /*[@fullname="fname"] ) & 
		 * Eg: /payload[1]/request[1]/persons[1]/[ALL]/person[1]/name[1]/firstName[1]/@fullname=persons[ALL]/person[1]/name[1]/firstName[1]
		 * here the mapping value will not match any input shcema evaluation xpath so full xpath is used.
		 */
		if (targetNodePaths != null && targetNodePaths.length > 0) {
			for (String targetNodePath : targetNodePaths) {
				// The first target path that prefixes the value wins, so with overlapping paths
				// the order of targetNodePaths decides the match.
				if (nodeValue.startsWith(targetNodePath)) {
					if(targetNodePath.contains("[ALL]")) {
						xpathExpressionContainAll = true;
					}
					treeNode = getFullNameXPath(targetNodePath);
					// The remainder after the prefix becomes the in-schema XPath, e.g.
					// "/a[1]/b[1]" matched by "/a[1]" leaves "/b[1]".
					int xpathIndex = targetNodePath.length();
					try {
						proprieteryXPathForSchema = new XPathExpression(nodeValue.substring(xpathIndex));
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}
		// No schema prefix matched, or its XPath failed to build, so the whole value is read
		// straight from the message document.
		if (proprieteryXPathForSchema == null) {
			try {
				if(nodeValue.contains("[ALL]")) {
					xpathExpressionContainAll = true;
				}
				treeNode = getFullNameXPath(nodeValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Given a logical xpath to a DataNode, this method creates 
	 * a pure xpath to it and returns
	 * For example, given a dataNode "/order[1]/request[1]/carInfo[1]/model[1]"
	 * this method returns "/*[@fullname=\"order\"][2]/*[@fullname=\"request\"][2]/*[@fullname=\"carInfo\"][2]/*[@fullname=\"model\"][2]"	
	 */
	public static String getFullNameXPath(String baseXPathExpression) {
		String fullNameXPath = fullNameXPaths.get(baseXPathExpression);
		if (fullNameXPath == null) {
			String[] tokens = baseXPathExpression.split("/");
			StringBuilder strBuilder = new StringBuilder();
			for (String token : tokens) {
				if(token.equals("")) {
					continue;
				}
				String standardXpathToken = getStandardXPathFromLogicalTreeNode(token);
				strBuilder.append("/*[@fullname=\"");
				int beginIndex = standardXpathToken.indexOf("[");
				// Only the first "[" splits name from index, so "x[last()]" keeps "[last()]" after
				// the closing name predicate.
				if (beginIndex > 0) {
					String elementName = standardXpathToken.substring(0, beginIndex);
					String elementIndex = standardXpathToken.substring(beginIndex); 
					strBuilder.append(elementName);
					strBuilder.append("\"]");
					strBuilder.append(elementIndex);
				}
				else {
					strBuilder.append(standardXpathToken);
					strBuilder.append("\"]");
				}
			}
			fullNameXPath = strBuilder.toString();
			fullNameXPaths.put(baseXPathExpression, fullNameXPath);
		}
		return fullNameXPath;
	}

	public boolean isXpathExpressionContainsALL() {
		return xpathExpressionContainAll;
	}

	public XPathExpression getDataNodeXpathExpressionForSchema() {
		return proprieteryXPathForSchema;
	}
	
	public String getDataNodeXpathExpression() {
		return treeNode;
	}
	
	private static String getStandardXPathFromLogicalTreeNode(String treeNode) {
		// Only a trailing single bracketed number matches; "[ALL]" and "[LAST]" fall through to
		// the later branches.
		String regex = ".+\\[\\d+\\]";
		StringBuilder strBuilder = new StringBuilder();
		// A numeric logical index is turned into the next XPath position, [ALL] is dropped, [LAST] becomes [last()]
		if (treeNode.matches(regex)) {
			int beginParan = treeNode.indexOf("[");
			int endParan = treeNode.indexOf("]", beginParan);
			String elementName = treeNode.substring(0, beginParan);
			int elementIndex = new Integer(treeNode.substring(beginParan+1, endParan));
			// Logical indexes start at 0 and XPath positions at 1, so "item[2]" becomes "item[3]".
			elementIndex = elementIndex + 1;
			strBuilder.append(elementName);
			strBuilder.append("[");
			strBuilder.append(elementIndex);
			strBuilder.append("]");
		}
		else if (treeNode.contains("[ALL]")) {
			strBuilder.append(treeNode.replace("[ALL]", ""));
		}
		else if (treeNode.contains("[LAST]")) {
			strBuilder.append(treeNode.replace("[LAST]", "[last()]"));
		}
		else {
			strBuilder.append(treeNode);
			strBuilder.append("[1]");
		}
		return strBuilder.toString();
	}

	public boolean isConstant() {
		return isConstant;
	}

	public String getConstantValue() {
		return constantValue;
	}
}
