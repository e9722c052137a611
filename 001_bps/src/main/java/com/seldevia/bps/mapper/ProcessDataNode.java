package com.seldevia.bps.mapper;

/**
 * A path into the process data of an execution context, as mapping rules name it. Segments are
 * separated by "/"; a repeating value is addressed with an index "[n]" (from 0), "[LAST]" or
 * "[ALL]":
 * <pre>
 * /Process Data/Execution Data/&lt;key&gt;[/&lt;key part&gt;...]           execution data "key[.key part...]"
 * /Process Data/Process Variables/&lt;variable&gt;                      a primitive variable
 * /Process Data/Process Variables/&lt;variable&gt;/&lt;sdt&gt;/&lt;attribute&gt;    an attribute of a structured variable
 *                                                                  of type sdt, e.g. addr[2].city
 * /Process Data/Process Parameters/&lt;parameter&gt;                    a process parameter (read only)
 * /Process Data/Packages/&lt;package&gt;/&lt;attribute&gt;                  an attribute of a package's object
 * /Process Data/Attachments[n]/&lt;type&gt;/&lt;attribute&gt;                an attribute of the n-th attachment
 * </pre>
 * For example "/Process Data/Execution Data/workflow/correlation_identifier".
 */
public class ProcessDataNode {
	public static final String PROCESS_DATA = "Process Data";

	public static final String EXECUTION_DATA = "Execution Data";

	public static final String PROCESS_VARIABLES = "Process Variables";

	public static final String PROCESS_PARAMETERS = "Process Parameters";

	public static final String PACKAGES = "Packages";

	public static final String ATTACHMENTS = "Attachments";

	private String path;

	private String section;

	private String name;

	private String sdtName;

	private String attribute;

	private String attachmentIndex;

	public ProcessDataNode(String path) {
		this.path = path;
		String[] parts = path.split("/");
		if (parts.length < 4 || parts[0].length() != 0 || !PROCESS_DATA.equals(parts[1])) {
			throw new IllegalArgumentException("Not a process data path: " + path);
		}
		this.section = getSegmentName(parts[2]);
		this.name = parts[3];
		if (EXECUTION_DATA.equals(this.section)) {
			// "workflow/correlation_identifier" is the key "workflow.correlation_identifier"
			for (int i = 4; i < parts.length; i++) {
				this.name = this.name + "." + parts[i];
			}
		} else if (PROCESS_VARIABLES.equals(this.section) && parts.length == 6) {
			this.sdtName = parts[4];
			this.attribute = parts[5];
		} else if (PACKAGES.equals(this.section) && parts.length == 5) {
			this.attribute = parts[4];
		} else if (ATTACHMENTS.equals(this.section) && parts.length == 5) {
			String index = getSegmentIndex(parts[2]);
			this.attachmentIndex = (index == null) ? "0" : index;
			this.attribute = parts[4];
		} else if (!((PROCESS_VARIABLES.equals(this.section) || PROCESS_PARAMETERS.equals(this.section)) && parts.length == 4)) {
			throw new IllegalArgumentException("Not a process data path: " + path);
		}
	}

	/**
	 * The name of a segment without its index: "addr" for "addr[2]".
	 */
	public static String getSegmentName(String segment) {
		int i = segment.indexOf('[');
		return (i < 0) ? segment : segment.substring(0, i);
	}

	/**
	 * The index of a segment ("2", "LAST" or "ALL"), or null when it has none.
	 */
	public static String getSegmentIndex(String segment) {
		int i = segment.indexOf('[');
		if (i < 0) {
			return null;
		}
		if (!segment.endsWith("]")) {
			throw new IllegalArgumentException("Does not have ending ]: " + segment);
		}
		return segment.substring(i + 1, segment.length() - 1);
	}

	/**
	 * One of EXECUTION_DATA, PROCESS_VARIABLES, PROCESS_PARAMETERS, PACKAGES, ATTACHMENTS.
	 */
	public String getSection() {
		return section;
	}

	/**
	 * The execution data key, variable, parameter or package name, or the attachment type.
	 */
	public String getName() {
		return name;
	}

	public String getVariableName() {
		return name;
	}

	public boolean isPrimitiveVariableType() {
		return PROCESS_VARIABLES.equals(section) && sdtName == null;
	}

	public boolean isVariableOfTypeSDT() {
		return PROCESS_VARIABLES.equals(section) && sdtName != null;
	}

	public String getVariableSdtName() {
		return sdtName;
	}

	public String getVariableAttrExpr() {
		return attribute;
	}

	/**
	 * The attribute of a structured variable, package or attachment, with its index if any.
	 */
	public String getAttribute() {
		return attribute;
	}

	/**
	 * The attachment index: a number or "LAST".
	 */
	public String getAttachmentIndex() {
		return attachmentIndex;
	}

	public String toString() {
		return path;
	}
}
