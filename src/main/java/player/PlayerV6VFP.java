/*
 * RtpPlayer variant binding its native methods to player_v6_vfp; matchPlayer picks it when cpuinfo
 * gives architecture 6 with vfp and the native bits do not report ARMv7. It adds native password
 * controls and leaves recordStart and recordStop to RtpPlayer.
 */
package player;

import android.content.Context;

public class PlayerV6VFP extends RtpPlayer
{
    static {
        // Loaded once at class initialization.
        System.loadLibrary("player_v6_vfp");
    }
	public PlayerV6VFP(Context context)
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
