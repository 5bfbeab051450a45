/*
 * Drives a camera connection object, shared through the application, by running requests one at a
 * time from a queue. The protected backend methods queue a task. The head task is sent to the
 * device, and the TermDeviceInterface callbacks look at the head to choose the next SDK call. When
 * a task is done they pop it, and cancelCurrentTask starts the next one. Opening is a chain: close
 * first if the app marks the device open, then open, then read the framerate, the frame size and
 * the audio setting, then call onBackendOpenTermDeviceSuccess. Timer guards and retry counters
 * bound each step, and subclasses get results by overriding the onBackend hooks, which only log
 * here.
 */
package com.garsarix.RamiliBaby.AbstractActivities;

import android.os.Bundle;
import android.util.Log;

import com.garsarix.RamiliBaby.Data.IPCamErrors;
import com.garsarix.RamiliBaby.Helpers.SPHelper;
import com.garsarix.RamiliBaby.Model.RamiliSettings;
import com.garsarix.RamiliBaby.Model.RamiliVideoQuality;
import com.garsarix.RamiliBaby.RamiliBabyApp;

import ipc.sdk.connection.TermDevice;
import ipc.sdk.connection.TermDeviceInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class TermDeviceBackendActivity extends CamConnectionActivity implements TermDeviceInterface
{
	// Swallows uncaught exceptions raised inside the SDK's SIP package; everything else goes to the previous handler.
	public static class SipUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
	{
		/**
		 * Handler that was the default when this object was built; it may be null, in which case
		 * exceptions outside the SIP package are only logged.
		 */
		private final Thread.UncaughtExceptionHandler mDefaultHandler;

		public SipUncaughtExceptionHandler()
		{
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex)
		{
			Log.e(TAG, "UncaughtException: " + ex.getMessage());

			boolean isSdkIssue = false;

			// Only the frames of the thrown exception itself are scanned, not those of its causes;
			// one frame whose text contains the package name is enough.
			for (StackTraceElement t : ex.getStackTrace())
			{
				if (t != null && t.toString().contains("ipc.sdk.sip"))
				{
					isSdkIssue = true;
					break;
				}
			}

			// For a SIP exception the previous handler is not called, so it never sees that
			// exception.
			if (isSdkIssue)
			{
				Log.e(TAG, "UncaughtException from ipc.sdk.sip");
			}
			else
			{
				if (mDefaultHandler != null)
				{
					mDefaultHandler.uncaughtException(thread, ex);
				}
			}
		}
	}

	/**
	 * Full re-opens allowed once a read in the open chain has used up its retries; this count is
	 * reset only when an open succeeds or finally fails, not for each task.
	 */
	protected static final int CONNECT_ATTEMPT_MAX_COUNT = 5;
	/**
	 * Retries allowed for a failed read during opening (framerate, frame size, audio config);
	 * frame size and audio config share one counter.
	 */
	protected static final int GET_SETTINGS_ATTEMPT_MAX_COUNT = 10;
	/**
	 * Repeats of an open or close after a failure or timeout; counted from zero for each task, so
	 * a task gets one first try plus up to five repeats.
	 */
	protected static final int OPEN_ATTEMPT_MAX_COUNT = 5;
	private static final String TAG = "RamiliBabyTermDeviceActivity";
	/**
	 * Timeout argument handed to every SDK get and set call; its unit is the SDK's.
	 */
	protected static final int TERM_DEVICE_TIMEOUT = 5;
	/**
	 * Milliseconds, as given to Timer.schedule, before onTermDeviceCloseTimeout runs.
	 */
	private static final int TERM_DEVICE_CLOSE_TIMEOUT = 10000;
	/**
	 * Milliseconds before the open or force-relay open timeout handler runs.
	 */
	private static final int TERM_DEVICE_OPEN_TIMEOUT = 30000;
	/**
	 * Kinds of queued work; TASK_NONE is never queued by this class and only comes back from
	 * getCurrentTask and getNextTask when there is no such entry.
	 */
	private enum TermDeviceTaskID
	{
		TASK_NONE,
		TASK_OPEN_DEVICE,
		TASK_GET_ALARM_SETTINGS,
		TASK_GET_DEVICE_SETTINGS,
		TASK_SET_MOTION_DETECTION,
		TASK_SET_MOTION_SENSITIVITY,
		TASK_SET_FLIP_VIDEO,
		TASK_SET_VIDEO_QUALITY,
		TASK_SET_SOUND,
		TASK_REMOVE_DEVICE,
		TASK_OPEN_DEVICE_FORCE_RELAY
	}
	/**
	 * One queued request with its kind and arguments; params hold a boxed Boolean or Integer that
	 * processTask casts back according to the kind.
	 */
	private class TermDeviceTask
	{
		private TermDeviceTaskID _id;
		private Object[] _params;

		private TermDeviceTask(TermDeviceTaskID id, Object... params)
		{
			_id = id;
			_params = params;
		}
		
		public TermDeviceTaskID getID()
		{
			return _id;
		}

		public Object[] getParams()
		{
			return _params;
		}

		/**
		 * Equality looks only at the kind, so the lastIndexOf in addTask matches any task of the
		 * same kind, whatever its params.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			
			if (!(o instanceof TermDeviceTask))
			{
				return false;
			}
			
			TermDeviceTask task = (TermDeviceTask) o;
			
			return _id == task._id;
		}
	}

	/**
	 * Filled by the settings read chains; a new object is made on each general config success, and
	 * it is set to null when a read fails, which is how the hooks can tell a failed read.
	 */
	protected RamiliSettings _settings;
	/**
	 * Taken from the application object, so other activities use the same instance; see
	 * initTermDevice.
	 */
	protected TermDevice _termDevice;
	/**
	 * Last reported framerate; 0 when the read failed or returned null.
	 */
	protected int _videoFramerate;
	/**
	 * Set, with _videoWidth, on every successful frame size read, whatever the head task is.
	 */
	protected int _videoHeight;
	protected int _videoWidth;

	/**
	 * Camera number used by every open and reopen, and saved on open success; null until a
	 * subclass sets it.
	 */
	protected String _reqCamDevNo = null;

	/**
	 * Retries used in the current read phase; reset by processTask, by a framerate success and by
	 * each reconnect.
	 */
	private int _attemptSettingsCount = 0;
	/**
	 * Open or close repeats used by the current open task; reset in processTask.
	 */
	private int _attemptOpenCount = 0;
	/**
	 * Reconnects used; kept across tasks until an open succeeds or finally fails.
	 */
	private int _attemptConnectCount = 0;
	/**
	 * Lock for _tasks, which is reached both from the activity and from timeout handlers running
	 * on the Timer's own thread.
	 */
	private final Object Sync = new Object();
	private Timer _timer;
	/**
	 * FIFO of requests: index 0 is the task in flight and index 1 is the one getNextTask reports.
	 */
	private ArrayList<TermDeviceTask> _tasks = new ArrayList<TermDeviceTask>();

	/**
	 * Runs on the Timer's background thread rather than the UI thread, as do the two timer classes
	 * below.
	 */
	private class TermDeviceOpenTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			onTermDeviceOpenTimeout();
		}
	}
	
	private class TermDeviceOpenForceRelayTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			onTermDeviceOpenForceRelayTimeout();
		}
	}
	
	private class TermDeviceCloseTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			onTermDeviceCloseTimeout();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Installed once, by the first such activity; it wraps the default handler of that moment.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof SipUncaughtExceptionHandler))
		{
			Thread.setDefaultUncaughtExceptionHandler(new SipUncaughtExceptionHandler());
		}

		// Must run before onResume, which uses _termDevice without a null check.
		initTermDevice();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The device is shared, so the activity that registered last receives every callback from
		// it.
		_termDevice.setTermDeviceInterface(this);
	}

	/**
	 * The first activity creates the device and stores it in the application object; later ones
	 * reuse it, so one connection outlives a single activity.
	 */
	private void initTermDevice()
	{
		RamiliBabyApp appData = (RamiliBabyApp)getApplication();

		_termDevice = appData.getTermDevice();
		
		if (null == _termDevice)
		{
			_termDevice = new TermDevice();
			
			appData.setTermDevice(_termDevice);
		}

		_termDevice.setTermDeviceInterface(this);
	}

	private void openTermDevice(String camDevNo)
	{
		// The guard starts before the SDK call, so an open that never answers still ends in
		// onTermDeviceOpenTimeout.
		startOpenTimer();

		_termDevice.openDevice(camDevNo);
	}
	
	private void openTermDeviceForceRelay(String camDevNo)
	{
		startOpenForceRelayTimer();

		_termDevice.openDeviceForceRelay(camDevNo);
	}

	protected void closeTermDevice()
	{
		// Also the first step of an open task when the device is marked open; the close callbacks
		// then start the open.
		startCloseTimer();

		_termDevice.closeDevice();
	}

	private void startOpenTimer()
	{
		Log.d(TAG, "startOpenTimer");

		// Each start cancels the previous Timer, if any, and replaces _timer with a new one.
		// stopTimer cancels whichever one was started last.
		if (_timer != null)
		{
			_timer.cancel();
		}
		_timer = new Timer();
		_timer.schedule(new TermDeviceOpenTimerTask(), TERM_DEVICE_OPEN_TIMEOUT);
	}
	
	private void startOpenForceRelayTimer()
	{
		Log.d(TAG, "startOpenForceRelayTimer");

		if (_timer != null)
		{
			_timer.cancel();
		}
		_timer = new Timer();
		// Same 30000 ms budget as a plain open, but its timeout handler repeats the force-relay
		// open.
		_timer.schedule(new TermDeviceOpenForceRelayTimerTask(), TERM_DEVICE_OPEN_TIMEOUT);
	}

	private void startCloseTimer()
	{
		Log.d(TAG, "startCloseTimer");

		if (_timer != null)
		{
			_timer.cancel();
		}
		_timer = new Timer();
		_timer.schedule(new TermDeviceCloseTimerTask(), TERM_DEVICE_CLOSE_TIMEOUT);
	}

	private void stopTimer()
	{
		// Called first by each open and close callback, so the guard does not also fire after an
		// answer.
		Log.d(TAG, "stopTimer");

		_timer.cancel();
		_timer.purge();
		_timer = null;
	}

	private void onTermDeviceOpenTimeout()
	{
		// With the limit at 5 and the counter reset to 0 by processTask, repeats happen at counts
		// 0 through 4, so one first try plus five reopens come before TIMEOUT_ERROR is reported.
		Log.e(TAG, "onTermDeviceOpenTimeout");

		// A new open request waiting right behind takes over: the current task is popped and
		// cancelCurrentTask starts the new one, which resets the counters. The other callbacks
		// below use the same check.
		if (getNextTask() == TermDeviceTaskID.TASK_OPEN_DEVICE)
		{
			cancelCurrentTask();
			return;
		}
		
		if (_attemptOpenCount < OPEN_ATTEMPT_MAX_COUNT)
		{
			_attemptOpenCount++;

			openTermDevice(_reqCamDevNo);
		}
		else
		{
			cancelCurrentTask();

			onBackendOpenTermDeviceFail(IPCamErrors.TIMEOUT_ERROR);
		}
	}
	
	private void onTermDeviceOpenForceRelayTimeout()
	{
		// Same as the plain open timeout, but repeats go through the force-relay open.
		Log.e(TAG, "onTermDeviceOpenForceRelayTimeout");

		if (getNextTask() == TermDeviceTaskID.TASK_OPEN_DEVICE)
		{
			cancelCurrentTask();
			return;
		}
		
		if (_attemptOpenCount < OPEN_ATTEMPT_MAX_COUNT)
		{
			_attemptOpenCount++;

			openTermDeviceForceRelay(_reqCamDevNo);
		}
		else
		{
			cancelCurrentTask();

			onBackendOpenTermDeviceFail(IPCamErrors.TIMEOUT_ERROR);
		}
	}

	private void onTermDeviceCloseTimeout()
	{
		// During an open task a close that never answered is repeated (not the open), using the
		// open counter; during a remove task the timeout is reported at once; with any other head
		// task nothing more is done.
		Log.e(TAG, "onTermDeviceCloseTimeout");

		if (getNextTask() == TermDeviceTaskID.TASK_OPEN_DEVICE)
		{
			cancelCurrentTask();
			return;
		}

		TermDeviceTaskID taskID = getCurrentTask();

		if (taskID == TermDeviceTaskID.TASK_OPEN_DEVICE || taskID == TermDeviceTaskID.TASK_OPEN_DEVICE_FORCE_RELAY)
		{
			if (_attemptOpenCount < OPEN_ATTEMPT_MAX_COUNT)
			{
				_attemptOpenCount++;

				closeTermDevice();
			}
			else
			{
				cancelCurrentTask();

				onBackendOpenTermDeviceFail(IPCamErrors.TIMEOUT_ERROR);
			}
		}
		else if (taskID == TermDeviceTaskID.TASK_REMOVE_DEVICE)
		{
			cancelCurrentTask();

			onBackendCloseToRemoveFail(IPCamErrors.TIMEOUT_ERROR);
		}
	}

	@Override
	public void onOpenTermDeviceSuccess()
	{
		// Starts the settings chain of an open: framerate, then frame size, then audio config.
		Log.d(TAG, "onOpenTermDeviceSuccess");

		stopTimer();

		((RamiliBabyApp)getApplication()).setOpened(true);

		// Done before the check for a waiting open, so the number is saved and the opened flag set
		// even when this open is then dropped.
		SPHelper.saveActiveDeviceNumber(this, _reqCamDevNo);
		
		if (getNextTask() == TermDeviceTaskID.TASK_OPEN_DEVICE)
		{
			cancelCurrentTask();
			return;
		}

		_termDevice.getFramerate(TERM_DEVICE_TIMEOUT);
	}

	@Override
	public void onOpenTermDeviceFail(int errorCode)
	{
		// Each failure repeats the open until the counter reaches OPEN_ATTEMPT_MAX_COUNT; here the
		// SDK's own error code is passed on, while the timeout paths pass TIMEOUT_ERROR.
		Log.e(TAG, "onOpenTermDeviceFail: errorCode = " + errorCode + ", message = " + getError(errorCode));

		stopTimer();
		
		if (getNextTask() == TermDeviceTaskID.TASK_OPEN_DEVICE)
		{
			cancelCurrentTask();
			return;
		}

		if (_attemptOpenCount < OPEN_ATTEMPT_MAX_COUNT)
		{
			_attemptOpenCount++;

			openTermDevice(_reqCamDevNo);
		}
		else
		{
			cancelCurrentTask();
			
			onBackendOpenTermDeviceFail(errorCode);
		}
	}

	@Override
	public void onCloseTermDeviceSuccess()
	{
		// After clearing the opened flag, the head task decides what follows; with any other head
		// task, including none, nothing more happens.
		Log.d(TAG, "onCloseTermDeviceSuccess");

		stopTimer();
		
		((RamiliBabyApp)getApplication()).setOpened(false);

		TermDeviceTaskID taskID = getCurrentTask();

		if (taskID == TermDeviceTaskID.TASK_OPEN_DEVICE)
		{
			openTermDevice(_reqCamDevNo);
		}
		else if (taskID == TermDeviceTaskID.TASK_OPEN_DEVICE_FORCE_RELAY)
		{
			openTermDeviceForceRelay(_reqCamDevNo);
		}
		else if (taskID == TermDeviceTaskID.TASK_REMOVE_DEVICE)
		{
			cancelCurrentTask();

			onBackendCloseToRemoveSuccess();
		}
	}

	@Override
	public void onCloseTermDeviceFail(int errorCode)
	{
		// A failed close still goes on to the open, and the opened flag is left as it was; only a
		// remove task reports the failure.
		Log.e(TAG, "onCloseTermDeviceFail: errorCode = " + errorCode + ", message = " + getError(errorCode));

		stopTimer();

		TermDeviceTaskID taskID = getCurrentTask();

		if (taskID == TermDeviceTaskID.TASK_OPEN_DEVICE)
		{
			openTermDevice(_reqCamDevNo);
		}
		else if (taskID == TermDeviceTaskID.TASK_OPEN_DEVICE_FORCE_RELAY)
		{
			openTermDeviceForceRelay(_reqCamDevNo);
		}
		else if (taskID == TermDeviceTaskID.TASK_REMOVE_DEVICE)
		{
			cancelCurrentTask();

			onBackendCloseToRemoveFail(errorCode);
		}
	}

	@Override
	public void onTermDeviceClosed()
	{
		// Only logs; neither the opened flag nor the queue changes on this notification.
		Log.d(TAG, "onTermDeviceClosed");
	}

	@Override
	public void onOperateTermPTZSuccess()
	{
		// This callback and the framerate-set, image quality, bitrate, visual effect and PTZ
		// callbacks only log; no task in this class sends those requests, so they never move the
		// queue.
		Log.d(TAG, "onOperateTermPTZSuccess");
	}

	@Override
	public void onOperateTermPTZFail(int errorCode)
	{
		Log.e(TAG, "onOperateTermPTZFail: errorCode = " + errorCode + ", message = " + getError(errorCode));
	}

	@Override
	public void onGetTermPTZAbilitySuccess(String abilities)
	{
		Log.d(TAG, "onGetTermPTZAbilitySuccess: " + abilities);
	}

	@Override
	public void onGetTermPTZAbilityFail(int errorCode)
	{
		Log.e(TAG, "onGetTermPTZAbilityFail: errorCode = " + errorCode + ", message = " + getError(errorCode));
	}

	@Override
	public void onSetTermFramesizeSuccess()
	{
		// Whether or not the write worked, the task is popped and a device settings read is
		// queued, so the hook then reports the value read back. The read runs at once if the queue
		// became empty, otherwise behind the waiting tasks.
		Log.d(TAG, "onSetTermFramesizeSuccess");

		if (getCurrentTask() == TermDeviceTaskID.TASK_SET_VIDEO_QUALITY)
		{
			cancelCurrentTask();

			backendGetDeviceSettings();
		}
	}

	@Override
	public void onSetTermFramesizeFail(int errorCode)
	{
		Log.e(TAG, "onSetTermFramesizeFail: errorCode = " + errorCode + ", message = " + getError(errorCode));

		if (getCurrentTask() == TermDeviceTaskID.TASK_SET_VIDEO_QUALITY)
		{
			cancelCurrentTask();

			backendGetDeviceSettings();
		}
	}

	@Override
	public void onGetTermFramesizeSuccess(String framesize)
	{
		// Answers both the device settings read and the open chain; the head task tells which.
		Log.d(TAG, "onGetTermFramesizeSuccess: " + framesize);
		
		if (getNextTask() == TermDeviceTaskID.TASK_OPEN_DEVICE)
		{
			cancelCurrentTask();
			return;
		}

		RamiliVideoQuality quality = new RamiliVideoQuality(framesize);
		
		// Element 0 of the resolution array is used as the width and element 1 as the height.
		_videoWidth = quality.getQualityResolution()[0];
		_videoHeight = quality.getQualityResolution()[1];
		
		TermDeviceTaskID taskID = getCurrentTask();

		if (taskID == TermDeviceTaskID.TASK_GET_DEVICE_SETTINGS)
		{
			// _settings was made by the general config callback earlier in this same chain, which
			// already stored the flip value.
			_settings.setVideoQuality(quality);
			cancelCurrentTask();

			onBackendGetDeviceSettings();
		}
		else if (taskID == TermDeviceTaskID.TASK_OPEN_DEVICE || taskID == TermDeviceTaskID.TASK_OPEN_DEVICE_FORCE_RELAY)
		{
			// Last read of the open chain; its answer ends the open in
			// onGetTermGeneralConfigSuccess.
			ArrayList<String> settings = new ArrayList<String>();
			settings.add("CONFIG_AUDIO_ENABLE");
			_termDevice.getGeneralConfig(settings, TERM_DEVICE_TIMEOUT);
		}
	}

	@Override
	public void onGetTermFramesizeFail(int errorCode)
	{
		Log.e(TAG, "onGetTermFramesizeFail: errorCode = " + errorCode + ", message = " + getError(errorCode));

		if (getNextTask() == TermDeviceTaskID.TASK_OPEN_DEVICE)
		{
			cancelCurrentTask();
			return;
		}

		TermDeviceTaskID taskID = getCurrentTask();

		if (taskID == TermDeviceTaskID.TASK_GET_DEVICE_SETTINGS)
		{
			// Null tells the hook that the read failed, and drops the flip value stored earlier.
			_settings = null;

			cancelCurrentTask();
			
			onBackendGetDeviceSettings();
		}
		else if (taskID == TermDeviceTaskID.TASK_OPEN_DEVICE || taskID == TermDeviceTaskID.TASK_OPEN_DEVICE_FORCE_RELAY)
		{
			// Retry ladder: up to 10 more reads, then a full reopen that restarts the chain from
			// the framerate, up to 5 times, then failure. A frame size success does not reset this
			// counter, so later audio config retries get only what is left, e.g. 3 retries here
			// leave 7.
			if (_attemptSettingsCount < GET_SETTINGS_ATTEMPT_MAX_COUNT)
			{
				_attemptSettingsCount++;

				_termDevice.getFrameSize(TERM_DEVICE_TIMEOUT);
			}
			else if (_attemptConnectCount < CONNECT_ATTEMPT_MAX_COUNT)
			{
				_attemptSettingsCount = 0;
				_attemptConnectCount++;

				if (getCurrentTask() == TermDeviceTaskID.TASK_OPEN_DEVICE)
				{
					openTermDevice(_reqCamDevNo);
				}
				else if (getCurrentTask() == TermDeviceTaskID.TASK_OPEN_DEVICE_FORCE_RELAY)
				{
					openTermDeviceForceRelay(_reqCamDevNo);
				}
			}
			else
			{
				// Reset so the next open task starts with a full reconnect budget.
				_attemptConnectCount = 0;
				cancelCurrentTask();

				onBackendOpenTermDeviceFail(errorCode);
			}
		}
	}

	@Override
	public void onSetTermFramerateSuccess()
	{
		Log.d(TAG, "onSetTermFramerateSuccess");
	}

	@Override
	public void onSetTermFramerateFail(int errorCode)
	{
		Log.e(TAG, "onSetTermFramerateFail: errorCode = " + errorCode + ", message = " + getError(errorCode));
	}

	@Override
	public void onGetTermFramerateSuccess(String framerate)
	{
		Log.d(TAG, "onGetTermFramerateSuccess: " + framerate);
		
		// Null gives 0; a string that is not a number makes Integer.valueOf throw
		// NumberFormatException.
		_videoFramerate = null != framerate ? Integer.valueOf(framerate) : 0;
		
		if (getNextTask() == TermDeviceTaskID.TASK_OPEN_DEVICE)
		{
			cancelCurrentTask();
			return;
		}

		// Fresh read budget for the frame size step, so framerate retries do not use it up.
		_attemptSettingsCount = 0;

		_termDevice.getFrameSize(TERM_DEVICE_TIMEOUT);
	}

	@Override
	public void onGetTermFramerateFail(int errorCode)
	{
		Log.e(TAG, "onGetTermFramerateFail: errorCode = " + errorCode + ", message = " + getError(errorCode));

		_videoFramerate = 0;
		
		if (getNextTask() == TermDeviceTaskID.TASK_OPEN_DEVICE)
		{
			cancelCurrentTask();
			return;
		}

		// Same ladder as for a frame size failure, but it repeats the framerate read.
		if (_attemptSettingsCount < GET_SETTINGS_ATTEMPT_MAX_COUNT)
		{
			_attemptSettingsCount++;

			_termDevice.getFramerate(TERM_DEVICE_TIMEOUT);
		}
		else if (_attemptConnectCount < CONNECT_ATTEMPT_MAX_COUNT)
		{
			_attemptSettingsCount = 0;
			_attemptConnectCount++;
			
			if (getCurrentTask() == TermDeviceTaskID.TASK_OPEN_DEVICE)
			{
				openTermDevice(_reqCamDevNo);
			}
			else if (getCurrentTask() == TermDeviceTaskID.TASK_OPEN_DEVICE_FORCE_RELAY)
			{
				openTermDeviceForceRelay(_reqCamDevNo);
			}
		}
		else
		{
			_attemptConnectCount = 0;
			cancelCurrentTask();

			onBackendOpenTermDeviceFail(errorCode);
		}
	}

	@Override
	public void onSetTermImageQualitySuccess()
	{
		Log.d(TAG, "onSetTermImageQualitySuccess");
	}

	@Override
	public void onSetTermImageQualityFail(int errorCode)
	{
		Log.e(TAG, "onSetTermImageQualityFail: errorCode = " + errorCode + ", message = " + getError(errorCode));
	}

	@Override
	public void onGetTermImageQualitySuccess(String quality)
	{
		Log.d(TAG, "onGetTermImageQualitySuccess: " + quality);
	}

	@Override
	public void onGetTermImageQualityFail(int errorCode)
	{
		Log.e(TAG, "onGetTermImageQualityFail: errorCode = " + errorCode + ", message = " + getError(errorCode));
	}

	@Override
	public void onSetTermBitrateSuccess()
	{
		Log.d(TAG, "onSetTermBitrateSuccess");
	}

	@Override
	public void onSetTermBitrateFail(int errorCode)
	{
		Log.e(TAG, "onSetTermBitrateFail: errorCode = " + errorCode + ", message = " + getError(errorCode));
	}

	@Override
	public void onGetTermBitrateSuccess(String bitrate)
	{
		Log.d(TAG, "onGetTermBitrateSuccess: " + bitrate);
	}

	@Override
	public void onGetTermBitrateFail(int errorCode)
	{
		Log.e(TAG, "onGetTermBitrateFail: errorCode = " + errorCode + ", message = " + getError(errorCode));
	}

	@Override
	public void onSetTermVisualEffectSuccess()
	{
		Log.d(TAG, "onSetTermVisualEffectSuccess");
	}

	@Override
	public void onSetTermVisualEffectFail(int errorCode)
	{
		Log.e(TAG, "onSetTermVisualEffectFail: errorCode = " + errorCode + ", message = " + getError(errorCode));
	}

	@Override
	public void onGetTermVisualEffectSuccess(String effect)
	{
		Log.d(TAG, "onGetTermVisualEffectSuccess: " + effect);
	}

	@Override
	public void onGetTermVisualEffectFail(int errorCode)
	{
		Log.e(TAG, "onGetTermVisualEffectFail: errorCode = " + errorCode + ", message = " + getError(errorCode));
	}

	@Override
	public void onSetTermGeneralConfigSuccess()
	{
		Log.d(TAG, "onSetTermGeneralConfigSuccess");

		// A motion write or a flip write is followed by a reread of the group it touched, on
		// success and on failure alike; a sound write instead reports 1 here and 0 in the failure
		// callback.
		TermDeviceTaskID taskID = getCurrentTask();

		if (taskID == TermDeviceTaskID.TASK_SET_MOTION_DETECTION || taskID == TermDeviceTaskID.TASK_SET_MOTION_SENSITIVITY)
		{
			cancelCurrentTask();

			backendGetAlarmSettings();
		}
		else if (taskID == TermDeviceTaskID.TASK_SET_FLIP_VIDEO)
		{
			cancelCurrentTask();

			backendGetDeviceSettings();
		}
		else if (taskID == TermDeviceTaskID.TASK_SET_SOUND)
		{
			cancelCurrentTask();

			onBackendSendSound(1);
		}
	}

	@Override
	public void onSetTermGeneralConfigFail(int errorCode)
	{
		Log.e(TAG, "onSetTermGeneralConfigFail: errorCode = " + errorCode + ", message = " + getError(errorCode));

		TermDeviceTaskID taskID = getCurrentTask();

		if (taskID == TermDeviceTaskID.TASK_SET_MOTION_DETECTION || taskID == TermDeviceTaskID.TASK_SET_MOTION_SENSITIVITY)
		{
			cancelCurrentTask();

			backendGetAlarmSettings();
		}
		else if (taskID == TermDeviceTaskID.TASK_SET_FLIP_VIDEO)
		{
			cancelCurrentTask();

			backendGetDeviceSettings();
		}
		else if (taskID == TermDeviceTaskID.TASK_SET_SOUND)
		{
			cancelCurrentTask();

			onBackendSendSound(0);
		}
	}

	@Override
	public void onGetTermGeneralConfigSuccess(List<String> config)
	{
		// One list of values, in the order the keys were requested, answers the open chain, the
		// device settings read and the alarm read.
		StringBuilder builder = new StringBuilder();
		
		for (String s : config)
		{
			builder.append(s);
			builder.append(", ");
		}
		
		// Trimming the trailing separator needs a non-empty list; with an empty one the end index
		// is -2 and substring throws.
		Log.d(TAG, "onGetTermGeneralConfigSuccess: " + builder.substring(0, builder.length() - 2));
		
		// New object each time, so a settings read starts from empty fields and fills only its
		// own.
		_settings = new RamiliSettings();
		
		if (getNextTask() == TermDeviceTaskID.TASK_OPEN_DEVICE)
		{
			cancelCurrentTask();
			return;
		}

		TermDeviceTaskID taskID = getCurrentTask();

		if (taskID == TermDeviceTaskID.TASK_OPEN_DEVICE || taskID == TermDeviceTaskID.TASK_OPEN_DEVICE_FORCE_RELAY)
		{
			cancelCurrentTask();
			
			// config.get(0) is the CONFIG_AUDIO_ENABLE value; the reconnect count is cleared only
			// after the hook returns.
			onBackendOpenTermDeviceSuccess(config.get(0));
			
			_attemptConnectCount = 0;
		}
		else if (taskID == TermDeviceTaskID.TASK_GET_DEVICE_SETTINGS)
		{
			_settings.setFlipVideo(config.get(0));

			// The device settings chain goes on to the frame size read, whose callback pops the
			// task.
			_termDevice.getFrameSize(TERM_DEVICE_TIMEOUT);
		}
		else if (taskID == TermDeviceTaskID.TASK_GET_ALARM_SETTINGS)
		{
			// Keys were sent as BYMOTION, ENABLE, NOTIFY, SENSITIVITY. Motion detection counts as
			// on only when the first three are all yes, e.g. yes, yes, no gives false. The fourth
			// value must be a number or Integer.valueOf throws.
			boolean isMotionDetection = "yes".equals(config.get(0)) && "yes".equals(config.get(1)) && "yes".equals(config.get(2));
			
			_settings.setMotionDetection(isMotionDetection);
			_settings.setSensitivity(Integer.valueOf(config.get(3)));

			cancelCurrentTask();

			onBackendGetAlarmSettings();
		}
	}

	@Override
	public void onGetTermGeneralConfigFail(int errorCode)
	{
		Log.e(TAG, "onGetTermGeneralConfigFail: errorCode = " + errorCode + ", message = " + getError(errorCode));

		// Nulled whatever the head task is, so a settings hook called after a failed read sees
		// null.
		_settings = null;

		if (getNextTask() == TermDeviceTaskID.TASK_OPEN_DEVICE)
		{
			cancelCurrentTask();
			return;
		}
		
		TermDeviceTaskID taskID = getCurrentTask();

		if (taskID == TermDeviceTaskID.TASK_OPEN_DEVICE || taskID == TermDeviceTaskID.TASK_OPEN_DEVICE_FORCE_RELAY)
		{
			// Same retry ladder as the frame size step, using the shared read counter.
			if (_attemptSettingsCount < GET_SETTINGS_ATTEMPT_MAX_COUNT)
			{
				_attemptSettingsCount++;

				ArrayList<String> settings = new ArrayList<String>();
				settings.add("CONFIG_AUDIO_ENABLE");
				_termDevice.getGeneralConfig(settings, TERM_DEVICE_TIMEOUT);
			}
			else if (_attemptConnectCount < CONNECT_ATTEMPT_MAX_COUNT)
			{
				_attemptSettingsCount = 0;
				_attemptConnectCount++;

				if (getCurrentTask() == TermDeviceTaskID.TASK_OPEN_DEVICE)
				{
					openTermDevice(_reqCamDevNo);
				}
				else if (getCurrentTask() == TermDeviceTaskID.TASK_OPEN_DEVICE_FORCE_RELAY)
				{
					openTermDeviceForceRelay(_reqCamDevNo);
				}
			}
			else
			{
				_attemptConnectCount = 0;
				cancelCurrentTask();

				onBackendOpenTermDeviceFail(errorCode);
			}
		}
		else if (taskID == TermDeviceTaskID.TASK_GET_DEVICE_SETTINGS)
		{
			cancelCurrentTask();

			onBackendGetDeviceSettings();
		}
		else if (taskID == TermDeviceTaskID.TASK_GET_ALARM_SETTINGS)
		{
			cancelCurrentTask();

			onBackendGetAlarmSettings();
		}
	}

	/**
	 * Hook for subclasses; gets the raw CONFIG_AUDIO_ENABLE value string.
	 */
	protected void onBackendOpenTermDeviceSuccess(String audioEnabled)
	{
		Log.d(TAG, "onBackendOpenTermDeviceSuccess: audioEnabled = " + audioEnabled);
	}

	/**
	 * Hook; errorCode is the SDK's code or IPCamErrors.TIMEOUT_ERROR from the guard timers.
	 */
	protected void onBackendOpenTermDeviceFail(int errorCode)
	{
		Log.e(TAG, "onBackendOpenTermDeviceFail: errorCode = " + errorCode + ", message = " + getError(errorCode));
	}

	/**
	 * Hook; result is 1 after a successful sound write and 0 after a failed one.
	 */
	protected void onBackendSendSound(int result)
	{
		Log.d(TAG, "onBackendSendSound: value = " + result);
	}
	
	/**
	 * Hook for both outcomes of a device settings read; _settings is null when either read in the
	 * chain failed.
	 */
	protected void onBackendGetDeviceSettings()
	{
		Log.d(TAG, "onBackendGetDeviceSettings");
	}

	/**
	 * Hook for both outcomes of an alarm read; _settings is null when the read failed.
	 */
	protected void onBackendGetAlarmSettings()
	{
		Log.d(TAG, "onBackendGetAlarmSettings");
	}

	/**
	 * Hook called once the close of a remove task has succeeded; the failure hook below may get
	 * the timeout code.
	 */
	protected void onBackendCloseToRemoveSuccess()
	{
		Log.d(TAG, "onBackendCloseToRemoveSuccess");
	}

	protected void onBackendCloseToRemoveFail(int errorCode)
	{
		Log.e(TAG, "onBackendCloseToRemoveFail: errorCode = " + errorCode + ", message = " + getError(errorCode));
	}

	// Queues the task; it is started right away only when the queue was empty.
	private void addTask(TermDeviceTask task)
	{
		int count = 0;

		synchronized (Sync)
		{
			// lastIndexOf finds the last task of the same kind. Not found (-1), or found only at
			// the head (0, already running), adds the task. Found further back drops the new one
			// and keeps the params of the waiting task. E.g. [OPEN, ALARM] plus ALARM stays as it
			// is, and plus OPEN becomes [OPEN, ALARM, OPEN].
			int index = _tasks.lastIndexOf(task);
			
			if (index <= 0)
			{
				_tasks.add(task);
				
				Log.d(TAG, "Task added: " + task.getID());
			}

			count = _tasks.size();
			Log.d(TAG, "Array size: " + count);
		}

		// A count of 1 means the queue was empty, so nothing is in flight; otherwise the task
		// waits for cancelCurrentTask.
		if (count == 1)
		{
			processTask(task);
		}
	}

	/**
	 * Pops the head and starts the new head outside the lock, so Sync is not held during SDK
	 * calls; on an empty queue it does nothing. Each callback that finishes a task calls this, so
	 * it is what moves the queue forward.
	 */
	private void cancelCurrentTask()
	{
		int count = 0;
		TermDeviceTask next = null;

		synchronized (Sync)
		{
			if (_tasks.size() > 0)
			{
				TermDeviceTask task = _tasks.get(0);

				_tasks.remove(0);

				Log.d(TAG, "Task canceled: " + task.getID());
			}

			count = _tasks.size();
			Log.d(TAG, "Array size: " + count);
			if (count > 0)
			{
				next = _tasks.get(0);
			}
		}

		if (count > 0)
		{
			processTask(next);
		}
	}

	/**
	 * Sends the request for a task; its answer arrives in the matching SDK callback, which
	 * inspects the head again.
	 */
	private void processTask(TermDeviceTask task)
	{
		Log.d(TAG, "processTask: " + task.getID().toString());

		TermDeviceTaskID taskID = task.getID();

		if (taskID == TermDeviceTaskID.TASK_OPEN_DEVICE)
		{
			// A device already marked open is closed first; the close callbacks then open it.
			if (((RamiliBabyApp)getApplication()).isOpened())
			{
				Log.d(TAG, "Close term device");

				_attemptOpenCount = 0;
				_attemptSettingsCount = 0;

				closeTermDevice();
			}
			else
			{
				Log.d(TAG, "Open term device: " + _reqCamDevNo);

				_attemptOpenCount = 0;
				_attemptSettingsCount = 0;

				openTermDevice(_reqCamDevNo);
			}
		}
		else if (taskID == TermDeviceTaskID.TASK_OPEN_DEVICE_FORCE_RELAY)
		{
			// Force relay always closes first, even when nothing is marked open, and opens in the
			// close callback.
			Log.d(TAG, "Close term device");

			_attemptOpenCount = 0;
			_attemptSettingsCount = 0;

			closeTermDevice();
		}
		else if (taskID == TermDeviceTaskID.TASK_GET_ALARM_SETTINGS)
		{
			// Order matters: onGetTermGeneralConfigSuccess reads the answer by index in this
			// order.
			ArrayList<String> settings = new ArrayList<String>();

			settings.add("CONFIG_ALARM_BYMOTION");
			settings.add("CONFIG_ALARM_ENABLE");
			settings.add("CONFIG_MOTION_NOTIFY");
			settings.add("CONFIG_MOTION_SENSITIVITY");

			_termDevice.getGeneralConfig(settings, TERM_DEVICE_TIMEOUT);
		}
		else if (taskID == TermDeviceTaskID.TASK_GET_DEVICE_SETTINGS)
		{
			ArrayList<String> settings = new ArrayList<String>();
			settings.add("CONFIG_VIDEO_MFLIP");
			_termDevice.getGeneralConfig(settings, TERM_DEVICE_TIMEOUT);
		}
		else if (taskID == TermDeviceTaskID.TASK_SET_MOTION_DETECTION)
		{
			List<String> settings = new ArrayList<String>();
			settings.add("CONFIG_ALARM_BYMOTION");
			settings.add("CONFIG_ALARM_ENABLE");
			settings.add("CONFIG_MOTION_NOTIFY");
			
			// One flag is written to all three alarm keys, matching how the read combines them.
			boolean isChecked = (Boolean)task.getParams()[0];
			
			List<String> check = new ArrayList<String>();
			check.add(isChecked ? "yes" : "no");
			check.add(isChecked ? "yes" : "no");
			check.add(isChecked ? "yes" : "no");

			_termDevice.setGeneralConfig(settings, check, TERM_DEVICE_TIMEOUT);
		}
		else if (taskID == TermDeviceTaskID.TASK_SET_MOTION_SENSITIVITY)
		{
			int value = (Integer)task.getParams()[0];
			
			List<String> settings = new ArrayList<String>();
			settings.add("CONFIG_MOTION_SENSITIVITY");
			
			List<String> check = new ArrayList<String>();
			check.add(String.valueOf(value));

			_termDevice.setGeneralConfig(settings, check, TERM_DEVICE_TIMEOUT);
		}
		else if (taskID == TermDeviceTaskID.TASK_SET_FLIP_VIDEO)
		{
			boolean isChecked = (Boolean)task.getParams()[0];
			
			List<String> settings = new ArrayList<String>();
			settings.add("CONFIG_VIDEO_MFLIP");
			
			List<String> check = new ArrayList<String>();
			check.add(RamiliSettings.getFlipVideoConfigValue(isChecked));

			_termDevice.setGeneralConfig(settings, check, TERM_DEVICE_TIMEOUT);
		}
		else if (taskID == TermDeviceTaskID.TASK_SET_VIDEO_QUALITY)
		{
			int index = (Integer)task.getParams()[0];
			
			// The quality index goes straight to the SDK as the frame size choice.
			_termDevice.setFrameSize(index, TERM_DEVICE_TIMEOUT);
		}
		else if (taskID == TermDeviceTaskID.TASK_SET_SOUND)
		{
			boolean isChecked = (Boolean)task.getParams()[0];

			ArrayList<String> settings = new ArrayList<String>();
			ArrayList<String> check = new ArrayList<String>();
			
			settings.add("CONFIG_AUDIO_ENABLE");
			check.add(isChecked ? "yes" : "no");
			
			_termDevice.setGeneralConfig(settings, check, TERM_DEVICE_TIMEOUT);
		}
		else if (taskID == TermDeviceTaskID.TASK_REMOVE_DEVICE)
		{
			// Remove only closes the device; the close callbacks report the result.
			closeTermDevice();
		}
	}

	private TermDeviceTaskID getCurrentTask()
	{
		synchronized (Sync)
		{
			return _tasks.size() == 0 ? TermDeviceTaskID.TASK_NONE : _tasks.get(0).getID();
		}
	}

	private TermDeviceTaskID getNextTask()
	{
		synchronized (Sync)
		{
			// Used by the callbacks to drop the current work once a new open request is waiting.
			return _tasks.size() < 2 ? TermDeviceTaskID.TASK_NONE : _tasks.get(1).getID();
		}
	}

	/**
	 * These protected entry points only queue work; results come back through the onBackend hooks.
	 */
	protected void backendOpenTermDevice()
	{
		addTask(new TermDeviceTask(TermDeviceTaskID.TASK_OPEN_DEVICE));
	}

	protected void backendOpenTermDeviceForceRelay()
	{
		addTask(new TermDeviceTask(TermDeviceTaskID.TASK_OPEN_DEVICE_FORCE_RELAY));
	}
	
	protected void backendGetAlarmSettings()
	{
		addTask(new TermDeviceTask(TermDeviceTaskID.TASK_GET_ALARM_SETTINGS));
	}

	protected void backendGetDeviceSettings()
	{
		addTask(new TermDeviceTask(TermDeviceTaskID.TASK_GET_DEVICE_SETTINGS));
	}

	protected void backendSetMotionDetection(boolean isChecked)
	{
		addTask(new TermDeviceTask(TermDeviceTaskID.TASK_SET_MOTION_DETECTION, isChecked));
	}

	protected void backendSetMotionSensitivity(int value)
	{
		addTask(new TermDeviceTask(TermDeviceTaskID.TASK_SET_MOTION_SENSITIVITY, value));
	}

	protected void backendSetFlipVideo(boolean isChecked)
	{
		addTask(new TermDeviceTask(TermDeviceTaskID.TASK_SET_FLIP_VIDEO, isChecked));
	}

	protected void backendSetVideoQuality(int quality)
	{
		addTask(new TermDeviceTask(TermDeviceTaskID.TASK_SET_VIDEO_QUALITY, quality));
	}

	protected void backendSetSound(boolean isChecked)
	{
		addTask(new TermDeviceTask(TermDeviceTaskID.TASK_SET_SOUND, isChecked));
	}

	protected void backendRemoveDevice()
	{
		addTask(new TermDeviceTask(TermDeviceTaskID.TASK_REMOVE_DEVICE));
	}
}
