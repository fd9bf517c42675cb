package com.ixsarix.restore;

/**
 * Stops the parsing of restored data when the restore is cancelled.
 */
public class ParsingCancelledException extends Exception {
	private static final long serialVersionUID = 1L;
}
