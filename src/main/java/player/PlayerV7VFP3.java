/*
 * RtpPlayer variant binding its native methods to player_v7_vfp3; matchPlayer picks it for an
 * ARMv7 result with VFPv3 from the native feature bits but no NEON. It adds native password
 * controls and leaves recordStart and recordStop to RtpPlayer.
 */
package player;

import android.content.Context;

public class PlayerV7VFP3 extends RtpPlayer
{
    static {
        // Loaded once at class initialization.
        System.loadLibrary("player_v7_vfp3");
    }
	public PlayerV7VFP3(Context context)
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
	protected native int fetchAudioData(short[] buf,int maxLen);
	@Override
	public native void transferVoice(short[] data, int len);
	public native void disableVideoEncrypt();
	public native void setVideoPassword(byte[] passwd,int pwdLen);
}
