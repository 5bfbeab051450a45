/*
 * Reports the Push.setTags outcome: onSuccess for JPush result 0, otherwise onFailure with that
 * code.
 */
package ipc.sdk.push;

public interface PushSetTagsCallback {

	void onSuccess();
	
	void onFailure(final int errorCode);
	
}
