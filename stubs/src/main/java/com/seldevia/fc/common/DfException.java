// Stand-in for the repository client: the checked exception of the repository client API.
package com.seldevia.fc.common;

import java.text.MessageFormat;

/**
 * The error of every repository call. The message may hold {0}-style placeholders
 * that are filled from the arguments.
 */
public class DfException extends Exception {

	private static final long serialVersionUID = 1L;

	public DfException(String message) {
		super(message);
	}

	public DfException(String message, Throwable cause) {
		super(message, cause);
	}

	public DfException(String message, String[] args, Throwable cause) {
		super(args == null ? message : MessageFormat.format(message, (Object[]) args), cause);
	}
}
