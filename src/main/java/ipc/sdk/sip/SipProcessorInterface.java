/*
 * Callbacks that SipOperation hands to every SipLayer created in init.
 */
package ipc.sdk.sip;

import java.util.List;

public interface SipProcessorInterface {
	public void processError(String info);
	public void processInvite(int result);
	public void processInfo(boolean result, String info);
	public void processMessage(boolean result, List<String> values);
	public void processBye();
}
