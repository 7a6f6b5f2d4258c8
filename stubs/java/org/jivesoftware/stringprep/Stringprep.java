/*
 * Stand-in for the stringprep library's Stringprep: nodeprep is handed on to libidn
 * (gnu.inet.encoding.Stringprep), whose refusal becomes a StringprepException.
 */
package org.jivesoftware.stringprep;

public class Stringprep {

	public static String nodeprep(String input) throws StringprepException {
		try {
			return gnu.inet.encoding.Stringprep.nodeprep(input);
		} catch (gnu.inet.encoding.StringprepException e) {
			throw new StringprepException(e.getMessage());
		}
	}
}
