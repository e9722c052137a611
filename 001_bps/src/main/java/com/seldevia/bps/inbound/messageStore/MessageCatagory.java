/*
 * Seven fixed message categories, covering workflow availability states and error kinds.
 */
package com.seldevia.bps.inbound.messageStore;

public enum MessageCatagory {
	WORKITEM_NOT_READY,
	WORKFLOW_NOT_AVAILABLE,
	WORKFLOW_NOT_RUNNING,
	DOCBASE_ERROR,
	EXECUTION_ERROR,
	MAPPING_ERROR,
	UNKNOWN_ERROR
}
