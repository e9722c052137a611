package com.seldevia.bps.utils;

public final class DataNodeUtils {
	
	private DataNodeUtils() {}
	
	/**
	 * Returns the text between "/searchNode[" and the first "]" in the whole path. For example,
	 * "/a/item[3]/b" with searchNode "item" gives "3".
	 */
	public static String getIndex(String xpath, String searchNode) {
		
		int repStartPos = xpath.indexOf("/"+searchNode+"[");
		// The first "]" after the match closes the node's index; earlier bracketed steps do not
		// count.
		int repEndPos = xpath.indexOf("]", repStartPos);
		if(repStartPos >= 0 && repEndPos > 0 && repStartPos < repEndPos) {
			return xpath.substring(repStartPos+("/"+searchNode+"[").length(), repEndPos);
		} else {
			throw new RuntimeException("Node Value "+xpath+" is not a valid xpath parameter");
		}		
	}
}
