/*
 * Checked exception that carries only a message string, so callers must catch or declare it.
 */
package de.mibetix.tse;

public class TseException extends Exception {

	private static final long serialVersionUID = 1L;

	public TseException(String message) {
		super(message);
	}

}
