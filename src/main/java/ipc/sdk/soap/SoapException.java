/*
 * Carries the service's error code as text, and puts it in the message; the code is null when the
 * answer had none.
 */
package ipc.sdk.soap;

/**
 * The account service answered a request with a non-zero error code.
 */
public class SoapException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String errorCode;

	public SoapException(String errorCode) {
		super("account service error " + errorCode);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
