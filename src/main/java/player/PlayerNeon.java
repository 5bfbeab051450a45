/*
 * RtpPlayer variant whose native methods bind to the player_neon library; matchPlayer builds it
 * for an ARMv7 result with NEON. Besides the RtpPlayer hooks it declares native screen grab as
 * bytes and video password controls, and it overrides recordStart and recordStop, which the other
 * variants leave to the RtpPlayer declarations.
 */
package player;

import android.content.Context;

public class PlayerNeon extends RtpPlayer
{
    static
    {
        // Loaded once at class initialization, before any native method here can run.
        System.loadLibrary("player_neon");
    }
	public PlayerNeon(Context context)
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
	@Override
	public native void recordStop();
	@Override
	public native void recordStart(int sourceForId, int sampleRate, int audioFormat, String path);
	public native byte[] catchBMPScreen();
	public native void disableVideoEncrypt();
	public native void setVideoPassword(byte[] passwd,int pwdLen);
}
