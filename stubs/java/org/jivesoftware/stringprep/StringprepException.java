/*
 * Stand-in for the stringprep library's StringprepException: thrown by the Stringprep stand-in
 * when libidn refuses a string.
 */
package org.jivesoftware.stringprep;

public class StringprepException extends Exception {

	private static final long serialVersionUID = 1L;

	public StringprepException(String message) {
		super(message);
	}
}
