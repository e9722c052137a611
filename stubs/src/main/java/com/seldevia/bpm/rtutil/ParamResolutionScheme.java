// Stand-in for the workflow engine's run-time utilities: resolves run-time parameters in a text.
package com.seldevia.bpm.rtutil;

import com.seldevia.bpm.IDfWorkflowEx;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces each ${name} in a text by the value of the primitive process variable name of the
 * context's workflow (empty when unset); dates are written with the context's date mask.
 */
public class ParamResolutionScheme {

	private static final Pattern PARAMETER = Pattern.compile("\\$\\{([^}]+)\\}");

	private final ParamResolutionContext context;

	public ParamResolutionScheme(ParamResolutionContext context) {
		this.context = context;
	}

	public String resolve(String text) {
		try {
			IDfWorkflowEx workflow = (IDfWorkflowEx) context.session.getObject(new DfId(context.workflowId));
			Matcher matcher = PARAMETER.matcher(text);
			StringBuffer resolved = new StringBuffer();
			while (matcher.find()) {
				Object value = workflow.getPrimitiveVariableValue(matcher.group(1));
				if (value instanceof Date) {
					// docbase mask to Java pattern: minutes "mi" first, then month "mm", hours "hh"
					String pattern = context.dateFormat.replace("mi", "\u0000").replace("mm", "MM")
							.replace("hh", "HH").replace("\u0000", "mm");
					value = new SimpleDateFormat(pattern).format((Date) value);
				}
				matcher.appendReplacement(resolved, Matcher.quoteReplacement(value == null ? "" : value.toString()));
			}
			matcher.appendTail(resolved);
			return resolved.toString();
		} catch (DfException e) {
			throw new RuntimeException(e);
		}
	}
}
