/*
 * Drives a native video decoder that draws into its own GLSurfaceView, and plays and records 8 kHz
 * mono 16-bit PCM on background threads. The player is the renderer of that view, so initScreen,
 * displayView and pixel reads run on the GL thread, while setters such as setDisplayInfo and
 * captureScreen only raise flags for the next onDrawFrame. Timers check that RTP arrives within 8
 * s, poll the native packet buffer every 10 s, and every 5 s arm a frozen-frame check in
 * onDrawFrame; outcomes reach the controller through its callbacks. The audio loops are driven by
 * volatile should-run flags, and the stop methods poll the is-running flags until each loop has
 * exited.
 */
package player;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RtpPlayer implements GLSurfaceView.Renderer
{
	/**
	 * Surface size given to initScreen and to every glReadPixels in onDrawFrame; static, so shared
	 * by all players, and nothing in this class assigns it.
	 */
	public static int	width			= 0;
	public static int	height			= 0;
	/**
	 * Video size for initScreen; static even though setDisplayInfo writes it through this, and
	 * onSurfaceCreated sets 320x240 while it is still zero.
	 */
	private static int	imageWidth		= 0;
	private static int	imageHeight		= 0;
	private String		sessionId		= "";
	private RtpPlayerControllerInterface rtpController = null;
	private static final int	MAX_COUNT			= 100;
	private static final int	RTP_PLAYER_MESSAGE_RECEIVE_BUFFER_OVERFLOW	= 1;
	//the following variables are for audio playing
	private AudioTrack		audioTrack;

	/**
	 * Playback and recording both use mono 16-bit PCM at this rate.
	 */
	private static final int	sampleRate			= 8000;
	private static final int	maxVideoLen		= 5 * 8 * 1024;
	/**
	 * Lower bound for the record buffer; each read asks for half of it, 1024 samples.
	 */
	private static final int	audioSendBufLen		= 2048;

	private short[]			audioPlayBuffer;
	private volatile boolean	audioThreadShouldRun;
	private volatile boolean	audioThreadIsRunning;


    private byte[]		audioBuf;
    private short[]		audioRecordBuffer;
    private int			videoFrameLen;

    private AudioRecord	recorder;
    private boolean		recordingVideoSuccess;
    private volatile boolean	audioTransferThreadShouldRun;
    private volatile boolean	audioTransferThreadIsRunning;

    private byte[]		videoRecordingBuf;
    private boolean videoRecordingThreadIsRunning;
    private boolean	videoRecordingThreadShouldRun;
    private boolean shouldResizeDisplayInfo;
    /**
     * Milliseconds startPlayVideo waits before asking whether any RTP arrived.
     */
    private static final long			RTP_RECEIVE_TIMEOUT	= 8000L;
	private Timer receiveTimer;
	private Timer streamTimer;
	private volatile boolean isKeyFrame;
	private boolean videoIsPlaying;
	/**
	 * Background image, redrawn when video stops and after each screen init.
	 */
	private Bitmap bmp;
	private RtpPlayerView displayView;
	public void setRtpplayerController(RtpPlayerControllerInterface uiController)
	{
		rtpController =uiController;
	}
	public GLSurfaceView getView()
	{
		return displayView;
	}
	protected void throwInvalidAddress() throws PlayerSettingException
	{
		throw new PlayerSettingException();
	}
	protected void throwNoSpace() throws NoSpaceException
	{
		throw new NoSpaceException();
	}
	public RtpPlayer(Context context)
	{
		// Registering this as renderer makes onSurfaceCreated and onDrawFrame run on the view's GL
		// thread.
		displayView = new RtpPlayerView(context);
		displayView.setRenderer(this);
		int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		int audioBufferSize = minBufferSize * 2;
		// 4000 samples hold half a second at 8000 Hz; AudioThread fetches at most this many per
		// pass.
		audioPlayBuffer = new short[4000];
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBufferSize, AudioTrack.MODE_STREAM);
		minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// Quadruple the minimum, then raise it to 2048: a 640-byte minimum gives 2560, a 400-byte
		// one gives 1600, raised to 2048. The same number is the AudioRecord size in bytes and the
		// array length in samples, so a 1024-sample read always fits.
		minBufferSize *= 4;
		if (minBufferSize < audioSendBufLen)
		{
			minBufferSize = audioSendBufLen;
		}
		audioRecordBuffer = new short[minBufferSize];
		recorder = new AudioRecord(AudioSource.MIC, sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
	}
	/**
	 * Packs ARGB ints into three bytes each in R, G, B order, dropping alpha; 0xFF102030 becomes
	 * 0x10, 0x20, 0x30.
	 */
	private static byte[] convertColorToByte(int color[]) 
	{
		if (color == null) 
		{
			return null;
		}
	  
		byte[] data = new byte[color.length * 3];
		
		for (int i = 0; i < color.length; i++) 
		{
			data[i * 3] = (byte) ((color[i] >> 16) & 0xff);
			data[i * 3 + 1] = (byte) ((color[i] >> 8) & 0xff);
			data[i * 3 + 2] = (byte) (color[i] & 0xff);
		}
		return data;
	}

	/**
	 * A null bitmap gives null; otherwise all w*h pixels, row by row, as packed RGB.
	 */
	public static byte[] getRGBByBitmap(Bitmap bitmap) 
	{
		byte[] buffer;

		if (bitmap == null) 
		{
			buffer = null;
		} else 
		{
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();

			int[] color = new int[w * h];

			bitmap.getPixels(color, 0, w, 0, 0, w, h);

			buffer = convertColorToByte(color);
		}
	    
		return buffer;
	}

	/**
	 * bmp must not be null. It is kept so stopPlayVideo and screen init can redraw it, and is
	 * pushed to the native display right away.
	 */
	public void setBackgroundBitMap(Bitmap bmp)
	{
		this.bmp = bmp;
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] rgb = new int[width * height];
		bmp.getPixels(rgb, 0, width, 0, 0, width, height);
		byte[] data = convertColorToByte(rgb);
		displayBitMap(data, width, height);

	}
	/**
	 * Only records the size and raises a flag; initScreen then runs on the GL thread at the next
	 * onDrawFrame.
	 */
	public void setDisplayInfo(int imgWidth,int imgHeight)
	{
		this.imageWidth = imgWidth;
		this.imageHeight = imgHeight;
		this.shouldResizeDisplayInfo = true;
	}

	/**
	 * After RTP_RECEIVE_TIMEOUT a one-shot task asks native code whether RTP arrived: if not, the
	 * controller gets onReceiveRtpTimeout; if so, streamTimer starts arming the frozen-frame
	 * check. With no controller set, that task does nothing.
	 */
	public void startPlayVideo()
	{
		receiveTimer = new Timer();
		receiveTimer.schedule(new TimerTask()
		{
			public void run()
			{

				if(receiveTimer != null)
				{
					// Ends this timer's thread once the single run finishes; cancel does not
					// interrupt the task already running.
					receiveTimer.cancel();
				}
				if(rtpController != null)
				{
						if ( !rtpReceived())
						{
							receiveTimer = null;
							rtpController.onReceiveRtpTimeout();
						}
						else
						{
							//every 5 seconds, start checking whether the displayed frame has stopped changing
							streamTimer = new Timer();
							streamTimer.schedule(new TimerTask()
							{
								public void run()
								{

									// Arms only from idle, so a reference capture or comparison
									// already under way is not restarted.
									if(bufState == -1)
									{
										bufState = 0;
									}
								}
							}, 5000, 5000);

						}
				}



			}
		}, RTP_RECEIVE_TIMEOUT);
		startMonitoringBuffer();
		videoStart();
		videoIsPlaying = true;

	}
	/**
	 * Cancels both timers and buffer polling so no timeout or overflow callback follows, then
	 * shows the background bitmap if one was set.
	 */
	public void stopPlayVideo()
	{
		if(receiveTimer != null)
		{

			receiveTimer.cancel();
			receiveTimer = null;
		}
		if(streamTimer != null)
		{
			streamTimer.cancel();
			streamTimer = null;
		}
		videoStop();
		stopMonitoringBuffer();
		videoIsPlaying = false;
		if(bmp != null)
		{
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			byte[] buffer = getRGBByBitmap(bmp);
			displayBitMap(buffer, width, height);
		}
	}
	public boolean videoIsPlaying()
	{
		return videoIsPlaying;
	}
	public boolean startTransferringAudio()
	{
		boolean canTransferAudio = true;
		// Returns false without starting a thread when the recorder did not initialize.
		if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
		{
			audioTransferThreadShouldRun = true;
			new Thread(new AudioTransferThread()).start();
		} else
		{
			canTransferAudio = false;
		}
		return canTransferAudio;
	}
	/**
	 * Clears the run flag and polls every 100 ms until AudioTransferThread reports it has left its
	 * loop; an interrupt returns at once without waiting further.
	 */
	public void stopTransferringAudio()
	{
		audioTransferThreadShouldRun = false;
		while (true)
		{
			try
			{
				Thread.sleep(100);
			} catch (InterruptedException e)
			{
				return;
			}
			if (!audioTransferThreadIsRunning)
			{
				break;
			}
		}

	}

	public boolean audioIsTransferring()
	{
		return audioTransferThreadIsRunning;
	}


	public void startPlayAudio()
	{
		audioThreadShouldRun = true;
		new Thread(new AudioThread()).start();
	}
	/**
	 * Same stop handshake as stopTransferringAudio, applied to AudioThread.
	 */
	public void stopPlayAudio()
	{
		audioThreadShouldRun = false;
		while (true)
		{
			try
			{
				Thread.sleep(100);
			} catch (InterruptedException e)
			{
				return;
			}
			if (!audioThreadIsRunning)
			{
				break;
			}
		}
	}
	public boolean audioIsPlaying()
	{
		return audioThreadIsRunning;

	}

	private Timer bufMonitorTimer;
	/**
	 * Replaces any earlier polling timer. Every 10 s, first after 10 s, a native packet count of
	 * 90 or more posts a message, so the overflow callback runs on the handler's thread rather
	 * than the timer thread.
	 */
	private void startMonitoringBuffer()
	{
		if(bufMonitorTimer != null)
			bufMonitorTimer.cancel();
		bufMonitorTimer = null;
		bufMonitorTimer = new Timer();
		bufMonitorTimer.schedule(new TimerTask()
		{

			public void run()
			{

				int amount = getBufferPacketAmount();
				if(amount >= 90)
				{
					Message message = new Message();
					message.arg1 = RTP_PLAYER_MESSAGE_RECEIVE_BUFFER_OVERFLOW;
					rtpMessageHandler.sendMessage(message);
				}
			}
		}, 10000, 10000);
	}
	private void stopMonitoringBuffer()
	{
		if(bufMonitorTimer != null)
		{
			bufMonitorTimer.cancel();
			bufMonitorTimer = null;
		}
	}
	public void disableMonitoringBuffer()
	{
		stopMonitoringBuffer();
	}
	/**
	 * Releases both audio objects and the native resources when the collector finalizes the
	 * player.
	 */
	public void finalize()
	{
		audioTrack.release();
		recorder.release();
		releaseNativeResource();
	}
	/**
	 * Built with no Looper argument, so it binds to the thread that constructs the RtpPlayer,
	 * which must have a Looper.
	 */
	Handler rtpMessageHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.arg1)
			{
			case RTP_PLAYER_MESSAGE_RECEIVE_BUFFER_OVERFLOW:
				if(rtpController != null)
				{
					rtpController.onReceiveBufferOverflow();
				}
				break;
			default:
				break;
			}
		}
	};

	private int count = 0;
	/**
	 * Reads a w by h block as ints, then reorders channels and rows for an ARGB_8888 bitmap:
	 * 0x11223344 becomes 0x11443322, and source row 0 lands in row h-1.
	 */
	private static Bitmap savePixels(int x, int y, int w, int h, GL10 gl)
	{
		int b[] = new int[w * h];
		int bt[] = new int[w * h];
		IntBuffer ib = IntBuffer.wrap(b);
		ib.position(0);
		gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
		for (int i = 0; i < h; i++)
		{
			for (int j = 0; j < w; j++)
			{
				// swap red and blue channels and flip vertically
				int pix = b[i * w + j];
				int pb = (pix >> 16) & 0xff;
				int pr = (pix << 16) & 0x00ff0000;
				int pix1 = (pix & 0xff00ff00) | pr | pb;
				bt[ (h - i - 1 ) * w + j] = pix1;
			}
		}
		Bitmap sb = Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);

		return sb;
	}
	private int[] buffer = null;
	// -1: idle, 0: capture a reference frame, 1: compare frames against the reference
	private int bufState = -1;
	/**
	 * Each frame applies any pending size change, draws natively, then runs the frozen-frame check
	 * and any requested capture, in that order.
	 */
	public void onDrawFrame(GL10 gl)
	{
		if(shouldResizeDisplayInfo)
		{
			initScreen(width,height,imageWidth,imageHeight);
			shouldResizeDisplayInfo = false;
			if(bmp != null)
			{
				int width = bmp.getWidth();
				int height = bmp.getHeight();
				byte[] buffer = getRGBByBitmap(bmp);
				displayBitMap(buffer, width, height);
			}
		}
		displayView();
		if(bufState == 0)
		{
			// Reference frame: the whole surface as read back after this frame's draw.
			buffer = new int[width * height];
			IntBuffer ib = IntBuffer.wrap(buffer);
			ib.position(0);
			gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
			bufState = 1;
		}else if(bufState == 1)
		{
			int b[] = new int[width * height];
			IntBuffer ib = IntBuffer.wrap(b);
			ib.position(0);
			gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
			// Each identical frame raises count; on the 101st in a row the controller gets
			// onReceiveRtpTimeout. Any change resets to idle until streamTimer's next 5 s tick.
			if(Arrays.equals(buffer, b))
			{
				if(++ count > 100)
				{
					if(rtpController != null)
					{

						Log.d("SampleRtpPlayer", "onReceiveRtpTimeout");
						rtpController.onReceiveRtpTimeout();
					}
					count = 0;
					bufState = -1;
				}
			}
			else
			{
				count = 0;
				bufState = -1;
			}
		}
		// Pixels are read after displayView on this GL thread, so both capture callbacks run here;
		// any exception becomes onScreenCapturedFail with its message.
		if(_capture)
		{
			_capture = false;
			try
			{
				Bitmap bitmap = savePixels(0, 0, width, height, gl);
				if(rtpController != null)
				{
					rtpController.onScreenCapturedSuccess(bitmap);
				}
			} catch (Exception ex)
			{
				if(rtpController != null)
				{
					rtpController.onScreenCapturedFail(ex.getMessage());
				}
			}
		}

	}
	private boolean _capture = false;
	/**
	 * Only sets a flag; the bitmap arrives later through onScreenCapturedSuccess from onDrawFrame.
	 */
	public void captureScreen()
	{		
		_capture = true;
	}	
	
	public void onSurfaceChanged( GL10 gl, int width, int height)
	{


	}
	/**
	 * Uses 320x240 if setDisplayInfo has not run, initializes the native screen, redraws the
	 * background, then tells the controller the surface exists.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		if(imageWidth == 0)
		{
			imageWidth = 320;
			imageHeight = 240;
		}
		
		initScreen(width,height,imageWidth,imageHeight);
		if(bmp != null)
		{
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			byte[] buffer = getRGBByBitmap(bmp);
			displayBitMap(buffer, width, height);
		}
		if(rtpController != null)
		{
			rtpController.onSurfaceCreated();
		}



	}

	/**
	 * Native entry points called by the code above; the CPU-specific subclasses redeclare most of
	 * them as native so they bind to the library each one loads.
	 */
	protected native void videoStart();
	protected native void videoStop();
	public native void displayView();
	protected native void initScreen(int surfaceWidth, int surfaceHeight,int videoWidth, int videoHeight);
	protected native void adjustScreen(int surfaceWidth, int surfaceHeight, float realFPS);
	protected native void resetScreen();
	public native void destroyScreen();
	protected native void displayBitMap(byte[] rgb, int width, int height);
	protected native boolean rtpReceived();
	protected native int getBufferPacketAmount();
	protected native void releaseNativeResource();
	public native void recordStart(int sourceForId, int sampleRate,int audioFormat,String path);
	public native void recordStop();
	public native void transferVoice(short[] data, int len);
	protected native int fetchAudioData(short[] buffer, int maxLen);
   	/**
   	 * Plays until audioThreadShouldRun goes false: each pass fetches up to 4000 samples from
   	 * native code and writes what came back; a zero or negative count skips the write and fetches
   	 * again.
   	 */
   	class AudioThread implements Runnable
	{
		public void run()
		{
			audioThreadIsRunning = true;
			audioTrack.play();
			while (audioThreadShouldRun)
			{
				int audioBufLen = fetchAudioData(audioPlayBuffer, audioPlayBuffer.length);
				if(audioBufLen > 0)
				{
					int nWrite = audioTrack.write(audioPlayBuffer, 0, audioBufLen);
					if(nWrite <= 0)
					{
						Log.e("RTP player",  "write pcm data failed");
					}
				}
				
			}
			audioTrack.stop();
			audioThreadIsRunning = false;
		}
	}
  
   	/**
   	 * Records chunks of up to 1024 samples and hands each to transferVoice; a non-positive read is
   	 * logged and the loop carries on. The running flag brackets the loop for
   	 * stopTransferringAudio.
   	 */
   	class AudioTransferThread implements Runnable
	{
		public void run()
		{
			audioTransferThreadIsRunning = true;
			recorder.startRecording();
			int nElement;
			while (audioTransferThreadShouldRun)
			{
				nElement = recorder.read(audioRecordBuffer, 0, audioSendBufLen / 2);
				if (nElement > 0)
				{
					transferVoice(audioRecordBuffer,nElement);
				} else
				{
					Log.e("RTP player",  "transfer audio error, code = " + nElement);
				}
			}
			recorder.stop();
			audioTransferThreadIsRunning = false;
		}
	}

}
