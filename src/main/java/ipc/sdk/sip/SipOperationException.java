/*
 * Checked exception carrying one of the integer codes below to tell which SIP step failed.
 */
package ipc.sdk.sip;

public class SipOperationException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public final static int SIP_INIT_FAILED = 1;
	public final static int SIP_DEINIT_FAILED = 2;
	public final static int SIP_SEND_MSG_FAILED = 3;
	
	/**
	 * 0 matches no constant.
	 */
	private int errCode = 0;
	
	public SipOperationException(int _errCode) {
		errCode = _errCode;
	}
	
	public int getErrorCode() {
		return errCode;
	}
}
