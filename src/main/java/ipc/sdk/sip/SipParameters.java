/*
 * Mutable holder for header addresses, account, call state, and content and request types, which
 * SipOperation fills and passes to the layer.
 */
package ipc.sdk.sip;

public class SipParameters {
	public String fromName;
	public String fromIp;
	public int fromPort;
	public String toName;
	public String toIp;
	public int toPort;
	public String conName;
	public String conIp;
	public int conPort;
	public String routeName;
	public String routeIp;
	public int routePort;
	public String userName;
	public String password;
	public String callId;
	/**
	 * Set from an int by setCSeq.
	 */
	public long cSeq;
	public String localMode;
	public int natType;
	public String contentType1;
	public String contentType2;
	public String requestType;
}
