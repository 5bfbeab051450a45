/*
 * RtpPlayer variant binding its native methods to the player_v5 library; matchPlayer uses it when
 * reading /proc/cpuinfo raises an IOException. It adds native password controls and leaves
 * recordStart and recordStop to the RtpPlayer declarations.
 */
package player;

import android.content.Context;

public class PlayerV5 extends RtpPlayer
{
    static
    {
        // Both libraries load at class initialization, this one before player_v5.
        System.loadLibrary("ffmp07");
        System.loadLibrary("player_v5");
    }
	public PlayerV5(Context context)
	{
		super(context);
	}
	@Override
	public native void destroyScreen();
	@Override
	protected native void adjustScreen(int surfaceWidth, int surfaceHeight, float realFPS);
	@Override
	protected native void initScreen(int surfaceWidth, int surfaceHeight,
			int videoWidth, int videoHeight);
	@Override
	protected native void displayBitMap(byte[] rgb, int width, int height);
	@Override
	protected native void resetScreen();
	@Override
	public native void displayView();
	@Override
	protected native int getBufferPacketAmount();
	@Override
	protected native boolean rtpReceived();
	@Override
	protected native void videoStart();
	@Override
	protected native void videoStop();
	@Override
	protected native void releaseNativeResource();
	@Override
	protected native int fetchAudioData(short[] buf, int maxLen);
	@Override
	public native void transferVoice(short[] data, int len);
	public native void disableVideoEncrypt();
	public native void setVideoPassword(byte[] passwd,int pwdLen);
}
