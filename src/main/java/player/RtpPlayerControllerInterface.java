/*
 * Callbacks RtpPlayer sends its controller for captures, buffer overflow, surface creation and
 * timeouts.
 */
package player;

import android.graphics.Bitmap;

public interface RtpPlayerControllerInterface
{

	public  void onScreenCapturedSuccess(Bitmap bitmap);
	public  void onScreenCapturedFail(String errorInfo);
	public  void onReceiveBufferOverflow();
	public  void onSurfaceCreated();
	public void onReceiveRtpTimeout();

}
