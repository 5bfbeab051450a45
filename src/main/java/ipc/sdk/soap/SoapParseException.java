/*
 * Checked exception with a message only; SoapParser rethrows it as a SAXException.
 */
package ipc.sdk.soap;

/**
 * The account service's answer is XML but not a WSResponse.
 */
public class SoapParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public SoapParseException(String message) {
		super(message);
	}
}
