/*
 * Manages one camera session over SIP and routes camera control commands to it. openDevice and
 * openDeviceForceRelay check the device against the GlobalConfig tables. They then register, which
 * includes STUN NAT probing of the local audio and video RTP ports, or they send an INVITE
 * directly. The SipOperation callbacks processInvite, processBye and processError finish the
 * session and report it through termDeviceInterface. Each control command stores its code in
 * terminalState, arms a single shared timeout and sends an INFO or MESSAGE request. The reply, or
 * the timeout, ends up in processInfo or processMessage, which pick the callback from
 * terminalState, so only one command can be outstanding at a time.
 */
package ipc.sdk.connection;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import globalconfig.GlobalConfig;

import ipc.sdk.sip.SipOperation;
import ipc.sdk.sip.SipOperationException;
import ipc.sdk.sip.SipProcessorInterface;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import sIP.NetTools;
import sIP.RtpTools;

/**
 * 
 * 摄像机核心处理类
 *
 */
public class TermDevice implements SipProcessorInterface {
	/* 摄像机云台操作 */
	public static final String PAN_TOP = "top";
	/**
	 * These names are compared with equals in operatePTZ, so they are case sensitive. The two
	 * preset names take an actionValue of 1–128 and the four directions take 0–5.
	 */
	public static final String PAN_BOTTOM = "bottom";
	public static final String PAN_LEFT = "left";
	public static final String PAN_RIGHT = "right";
	public static final String PAN_SET_PRESET = "SetAsPreset";
	public static final String PAN_GOTO_PRESET = "GotoPreset";
	
	/* 摄像机分辨率设置 */
	public static final int FRAMESIZE_WXGA = 0;
	public static final int FRAMESIZE_VGA = 1;
	public static final int FRAMESIZE_QVGA = 2;
	public static final int FRAMESIZE_QQVGA = 3;
	
	/* 摄像机帧速率设置 */
	public static final int FRAMERATE_SET_VALUE = 0;
	/**
	 * With STEP the value must be 1 or -1 and is sent as the fifth info argument; with VALUE it is
	 * sent as the sixth argument and is not range checked.
	 */
	public static final int FRAMERATE_SET_STEP = 1;
	
	/* 摄像机图像质量设置 */
	public static final int IMAGE_QUALITY_SET_VALUE = 0;
	/**
	 * With VALUE the quality must be 1–5; with STEP it must be 1 or -1, and it goes into the fifth
	 * info argument instead of the sixth.
	 */
	public static final int IMAGE_QUALITY_SET_STEP = 1;
	
	/* 摄像机命令类型 */
	private static final int TERM_OPERATE_PTZ = 1;
	/**
	 * terminalState holds one of these codes. The timeout handler depends on their order: any code
	 * below TERM_SET_GENERAL_CONFIG is treated as an INFO request and 13 or above as a MESSAGE
	 * request, so any new code must keep that split.
	 */
	private static final int TERM_GET_PTZ_ABILITY = 2;
	private static final int TERM_SET_FRAMESIZE = 3;
	private static final int TERM_GET_FRAMESIZE = 4;
	private static final int TERM_SET_FRAMERATE = 5;
	private static final int TERM_GET_FRAMERATE = 6;
	private static final int TERM_SET_IMAGE_QUALITY = 7;
	private static final int TERM_GET_IMAGE_QUALITY = 8;
	private static final int TERM_SET_BITRATE = 9;
	private static final int TERM_GET_BITRATE = 10;
	private static final int TERM_SET_VISUAL_EFFECT = 11;
	private static final int TERM_GET_VISUAL_EFFECT = 12;
	private static final int TERM_SET_GENERAL_CONFIG = 13;
	private static final int TERM_GET_GENERAL_CONFIG = 14;
	
	/**
	 * 摄像机收到的操作状态
	 */
	private int terminalState;
	/**
	 * 摄像机操作超时定时器
	 */
	private Timer terminalTimer;
	/**
	 * 摄像机事务回调接口
	 */
	private TermDeviceInterface termDeviceInterface = null;
	
	/**
	 * Set this before calling any other public method, because every success and failure path
	 * calls through the field without a null check.
	 */
	public void setTermDeviceInterface(TermDeviceInterface termDeviceInterface) {
		this.termDeviceInterface = termDeviceInterface;
	}
	
	/**
	 * Cancels any armed timer first, so only the latest command can time out. The delay is in
	 * seconds, so 5 schedules the task 5000 ms later. The task runs on the Timer thread and only
	 * posts an empty Message, so the failure callback runs on the handler's thread.
	 */
	private void startTimeoutTimer(int delay) {
		if (terminalTimer != null) {
			terminalTimer.cancel();
			terminalTimer = null;
		}

		terminalTimer = new Timer();
		terminalTimer.schedule(new TimerTask() {
			public void run() {
				Message msg = new Message();
				timeoutHandler.sendMessage(msg);
			}
		}, delay * 1000);
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs TermDevice, so
	 * that thread must have a Looper and it receives all timeout callbacks.
	 */
	private Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage (Message msg) {
			// Routes the timeout by the pending command. For example, code 4 (get framesize) calls
			// processInfo(false, null), which ends in onGetTermFramesizeFail(-1), while codes 13
			// and 14 go through processMessage.
			if (terminalState < TERM_SET_GENERAL_CONFIG) {
				processInfo(false, null);
			} else {
				processMessage(false, null);
			}
		}
	};
	
	// 选中摄像机索引号
	private int activeCameraIndex = -1;
	/**
	 * reqCameraIndex is the camera being opened. It is copied to activeCameraIndex only when
	 * processInvite reports INVITE_SUCCESS, and processBye puts activeCameraIndex back to -1.
	 */
	private int reqCameraIndex = -1;
	
	// 本地SIP端口
	private int localSipPort;
	// 本地IP
	private String localIp;
	// 注册消息的callid
	private String sipRegCallIdString;
	// INVITE消息的callid
	private String sipCallIdStr;
	// 音频RTP在本地的端口
	private int rtpAudioPort;
	// 视频RTP在本地的端口
	private int rtpVideoPort;
	// SIP会话的ID
	private static String sipSessionId;
	
	/**
	 * Stays -1 until clientRegister runs; after that it holds the larger of the audio and video
	 * STUN results, and it is passed to every later INVITE from clientInvite.
	 */
	private int natType = -1;
	private int audioNatType = 4;
	private int videoNatType = 4;
	/**
	 * Filled by clientRegister from the STUN probes and handed to sipOperation.invite as the
	 * addresses the camera should send audio and video to.
	 */
	private String audioExternalIp = null;
	private String videoExternalIp = null;
	private int audioExternalPort = -1;
	private int videoExternalPort = -1;
	
	// 用户名
	private String userName = GlobalConfig.username;
	// 密码
	private String password = GlobalConfig.password;
	
	// 网络连接处理类
	private NetTools netTool;
	// RTP连接处理类
	private RtpTools rtpTools = new RtpTools();
	// SIP协议处理类
	private SipOperation sipOperation = new SipOperation(this);
	// 摄像机当前配置参数
	private CameraSetting currentSetting;
	
	/**
	 * 打开摄像机
	 * 
	 * @param devNo	摄像机账号
	 * 失败时回调的错误码:
	 * 		- 1:参数错误
	 * 		- 3:注册请求失败
	 * 		- 7:摄像机处于离线状态
	 * 		- 8:摄像机OEMID不匹配
	 * 		- 9:摄像机视频加密失败
	 */
	public void openDevice(String devNo) {
		// Validation order decides the error code: an empty number gives 1, offline gives 7, an
		// OEM mismatch gives 8. A number that is not in deviceNumberArray yields index -1, which
		// is still passed on to the online and OEM checks.
		if (devNo == null || devNo.length() == 0) {
			termDeviceInterface.onOpenTermDeviceFail(1);
			return;
		}
		
		reqCameraIndex = findIndexOfDevNo(devNo);
		
		if (!deviceIsOnline(reqCameraIndex)) {
			termDeviceInterface.onOpenTermDeviceFail(7);
			return;			
		}
		
		if (!deviceOEMIsOK(reqCameraIndex)) {
			termDeviceInterface.onOpenTermDeviceFail(8);
			return;
		}
		
		// If the camera is already the active one, nothing is sent and no callback fires.
		// Otherwise registration starts here and the rest of opening continues through
		// processInvite callbacks.
		if(reqCameraIndex != activeCameraIndex) {
			try {
				clientRegister(reqCameraIndex);
			} catch (SipOperationException e) {
				e.printStackTrace();
				termDeviceInterface.onOpenTermDeviceFail(3);
			}
		}
	}
	
	/**
	 * 强制打开摄像机(使用中继模式)
	 * 
	 * @param devNo	摄像机帐号
	 * 失败时回调的错误码:
	 * 		- 1:参数错误
	 * 		- 3:注册请求失败
	 * 		- 7:摄像机处于离线状态
	 * 		- 8:摄像机OEMID不匹配
	 * 		- 9:摄像机视频加密失败
	 */
	public void openDeviceForceRelay(String devNo) {
		if (devNo == null || devNo.length() == 0) {
			termDeviceInterface.onOpenTermDeviceFail(1);
			return;
		}
		
		reqCameraIndex = findIndexOfDevNo(devNo);
		
		if (!deviceIsOnline(reqCameraIndex)) {
			termDeviceInterface.onOpenTermDeviceFail(7);
			return;			
		}
		
		if (!deviceOEMIsOK(reqCameraIndex)) {
			termDeviceInterface.onOpenTermDeviceFail(8);
			return;
		}
		
		if(reqCameraIndex != activeCameraIndex) {
			try {
				// Relay reconnects a registered client; one that never registered registers first.
				if (netTool == null) {
					clientRegister(reqCameraIndex);
				} else {
					// Reconnect reuses the local IP, SIP port, RTP ports and STUN results from the
					// earlier registration and goes straight to INVITE without a new REGISTER.
					clientReconnect(reqCameraIndex);
				}
			} catch (SipOperationException e) {
				e.printStackTrace();
				termDeviceInterface.onOpenTermDeviceFail(3);
			}
		}
	}
	
	/**
	 * 根据摄像机帐号查找摄像机帐号的下标
	 * 
	 * @param devNo	摄像机账号
	 * @return	摄像机帐号的下标
	 */
	private int findIndexOfDevNo(String devNo) {
		// Linear search that ignores case; the first match wins if a number appears twice, and -1
		// is returned when nothing matches.
		for (int i = 0; i < GlobalConfig.deviceNumberArray.length; i++) {
			if (devNo.equalsIgnoreCase(GlobalConfig.deviceNumberArray[i])) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * 获取摄像机是否在线的信息
	 * 
	 * @param reqCameraIndex	摄像机的下标
	 * @return	
	 * 		true	在线
	 * 		false	不在线
	 */
	private boolean deviceIsOnline(int reqCameraIndex) {
		return GlobalConfig.soapParser.deviceIsOnline(reqCameraIndex);
	}
	
	/**
	 * 判断OEMID是否匹配
	 * 
	 * @param reqCameraIndex	摄像机的下标
	 * @return
	 * 		true	匹配
	 * 		false	不匹配
	 */
	private boolean deviceOEMIsOK(int reqCameraIndex) {
		// Matches when the device OEMID equals the client's, or when either side is "0". For
		// example, device "0" with client "25" passes, while device "12" with client "25" fails. A
		// null device OEMID always fails.
		boolean res = false;
		String deviceOEM = GlobalConfig.soapParser.getOEMID(reqCameraIndex);
		if (deviceOEM != null) {
			if (deviceOEM.equals(GlobalConfig.clientOEMID) || deviceOEM.equals("0") || GlobalConfig.clientOEMID.equals("0")) {
				res = true;
			}			
		}
		return res;
	}
	
	/**
	 * 关闭摄像机
	 */
	public void closeDevice() {
		// Only sends BYE. The reset of activeCameraIndex and the success callback happen later, in
		// processBye.
		if (!GlobalConfig.bDeviceSelected) {
			termDeviceInterface.onCloseTermDeviceFail(11);
			return;
		}
		sipOperation.bye();
	}
	
	/**
	 * 操作摄像机(云台操作)
	 * 
	 * @param operation	:
	 * 		“top”:上
	 * 		“bottom”:下
	 * 		“left”:左
	 * 		“right”:右
	 * 		“SetAsPreset”:添加为预设点
	 * 		“GotoPreset”:转到预设点
	 * @param actionValue	操作值
	 * @param timeout	超时时间
	 */
	public void operatePTZ(String operation, int actionValue, int timeout) {
		if (!GlobalConfig.bDeviceSelected) {
			termDeviceInterface.onOperateTermPTZFail(11);
			return;
		}
		
		// An unknown operation fails with 1 before the timer is armed. A null operation is not
		// checked and throws on equals.
		if (!(operation.equals(PAN_TOP)) && !(operation.equals(PAN_BOTTOM)) &&
				!(operation.equals(PAN_LEFT)) && !(operation.equals(PAN_RIGHT)) &&
				!(operation.equals(PAN_SET_PRESET)) && !(operation.equals(PAN_GOTO_PRESET))) {
			termDeviceInterface.onOperateTermPTZFail(1);
			return;
		}
		
		if (operation.equals(PAN_SET_PRESET) || operation.equals(PAN_GOTO_PRESET)) {
			// Presets are numbered 1–128, and direction steps run from 0 to 5, so 0 is accepted
			// for moves but rejected for presets.
			if (actionValue < 1 || actionValue > 128) {
				termDeviceInterface.onOperateTermPTZFail(1);
				return;
			}
		} else {
			if(actionValue < 0 || actionValue > 5) {
				termDeviceInterface.onOperateTermPTZFail(1);
				return;
			}
		}
		
		// The state is stored before the timer starts and before the request is sent, so a reply
		// or timeout that arrives at once goes to the right callback. Issuing another command
		// before the reply overwrites both, and the earlier reply is then reported as the new
		// command.
		terminalState = TERM_OPERATE_PTZ;
		startTimeoutTimer(timeout);
		// The operation name goes in the third argument and the numeric value, as a decimal
		// string, in the last.
		sipOperation.info("set", "pan", operation, "0", null, actionValue + "");
	}
	
	/**
	 * 获取摄像机的PTZ能力
	 */
	public void getPTZAbility(int timeout) {
		if (!GlobalConfig.bDeviceSelected) {
			termDeviceInterface.onGetTermPTZAbilityFail(11);
			return;
		}
		terminalState = TERM_GET_PTZ_ABILITY;
		startTimeoutTimer(timeout);
		sipOperation.info("get", "pan", null, null, null, null);
	}
	
	/**
	 * 设置摄像机的分辨率
	 * 
	 * @param framesize	分辨率
	 * 		- FRAMESIZE_WXGA
	 * 		- FRAMESIZE_VGA
	 * 		- FRAMESIZE_QVGA
	 * 		- FRAMESIZE_QQVGA
	 */
	public void setFrameSize(int framesize, int timeout) {
		if (!GlobalConfig.bDeviceSelected) {
			termDeviceInterface.onSetTermFramesizeFail(11);
			return;
		}
		
		// Accepts only the four FRAMESIZE constants, 0 through 3.
		if (framesize < 0 || framesize > 3) {
			termDeviceInterface.onSetTermFramesizeFail(1);
			return;
		}
		terminalState = TERM_SET_FRAMESIZE;
		startTimeoutTimer(timeout);
		sipOperation.info("set", "framesize", null, null, null, framesize + "");
	}
	
	/**
	 * 获取摄像机的分辨率
	 */
	public void getFrameSize(int timeout) {
		if (!GlobalConfig.bDeviceSelected) {
			termDeviceInterface.onGetTermFramesizeFail(11);
			return;
		}
		terminalState = TERM_GET_FRAMESIZE;
		startTimeoutTimer(timeout);
		sipOperation.info("get", "framesize", null, null, null, null);
	}
	
	/**
	 * 设置摄像机的帧速率
	 * 
	 * @param type	
	 * 		- FRAMERATE_SET_VALUE：设置一个具体的值
	 * 		- FRAMERATE_SET_STEP：增减\减少帧速率值
	 * @param value	帧速率
	 */
	public void setFramerate(int type, int value, int timeout) {
		if (!GlobalConfig.bDeviceSelected) {
			termDeviceInterface.onSetTermFramerateFail(11);
			return;
		}
		
		if (type != FRAMERATE_SET_VALUE && type != FRAMERATE_SET_STEP) {
			termDeviceInterface.onSetTermFramerateFail(1);
			return;
		}
		
		if (type == FRAMERATE_SET_STEP) {
			// A step is one unit up or down; any other value, such as 2, fails with 1 and sends
			// nothing.
			if (value == 1 || value == -1) {
				terminalState = TERM_SET_FRAMERATE;
				startTimeoutTimer(timeout);
				sipOperation.info("set", "framerate", null, null, value + "", null);
			} else {
				termDeviceInterface.onSetTermFramerateFail(1);
				return;
			}
		} else {
			// In value mode, any integer is forwarded without a range check.
			terminalState = TERM_SET_FRAMERATE;
			startTimeoutTimer(timeout);
			sipOperation.info("set", "framerate", null, null, null, value + "");
		}
	}
	
	/**
	 * 获取摄像机的帧速率
	 */
	public void getFramerate(int timeout) {
		if (!GlobalConfig.bDeviceSelected) {
			termDeviceInterface.onGetTermFramerateFail(11);
			return;
		}
		
		terminalState = TERM_GET_FRAMERATE;
		startTimeoutTimer(timeout);
		sipOperation.info("get", "framerate", null, null, null, null);
	}

	/**
	 * 设置摄像机图片的质量
	 * 
	 * @param type	
	 * 		- IMAGE_QUALITY_SET_VALUE：设置一个具体的值
	 * 		- IMAGE_QUALITY_SET_STEP：增减\减少图像质量的值
	 * @param value	图片质量
	 * 		- IMAGE_QUALITY_SET_VALUE有效值为1~5
	 * 		- IMAGE_QUALITY_SET_STEP有效值为1（增加）和-1（减少）
	 */
	public void setImageQuality(int type, int value, int timeout) 	{
		if (!GlobalConfig.bDeviceSelected) {
			termDeviceInterface.onSetTermImageQualityFail(11);
			return;
		}
		
		if (type != IMAGE_QUALITY_SET_VALUE && type != IMAGE_QUALITY_SET_STEP) {
			termDeviceInterface.onSetTermImageQualityFail(1);
			return;
		}
		
		if (type == IMAGE_QUALITY_SET_STEP) {
			if (value == 1 || value == -1) {
				terminalState = TERM_SET_IMAGE_QUALITY;
				startTimeoutTimer(timeout);
				sipOperation.info("set", "image quality", null, null, value + "", null);
			} else {
				termDeviceInterface.onSetTermImageQualityFail(1);
				return;
			}
		} else {
			// Value mode is limited to 1–5, matching the range that setVisualEffect checks.
			if (value < 1 || value > 5) {
				termDeviceInterface.onSetTermImageQualityFail(1);
				return;
			}
			terminalState = TERM_SET_IMAGE_QUALITY;
			startTimeoutTimer(timeout);
			sipOperation.info("set", "image quality", null, null, null, value + "");
		}
	}
	
	/**
	 * 获取摄像机图片的质量
	 */
	public void getImageQuality(int timeout) {
		if (!GlobalConfig.bDeviceSelected) {
			termDeviceInterface.onGetTermImageQualityFail(11);
			return;
		}
		terminalState = TERM_GET_IMAGE_QUALITY;
		startTimeoutTimer(timeout);
		sipOperation.info("get", "image quality", null, null, null, null);
	}
	
	/**
	 * The only bitrates accepted by setBitrate and setVisualEffect; they are checked by exact
	 * membership, so 0 is allowed and 100 is not.
	 */
	private static final int[] BITRATE_ARRAY = {0, 32, 64, 128, 192, 256, 384, 512, 768, 1024, 1536, 2048};
	
	/**
	 * 设置摄像机码率
	 * 
	 * @param bitrate	码率（仅可设置为BITRATE_ARRAY中的一个）
	 */
	public void setBitrate(int bitrate, int timeout) {
		if (!GlobalConfig.bDeviceSelected) {
			termDeviceInterface.onSetTermBitrateFail(11);
			return;
		}
		
		// invalidBitrate becomes true when the bitrate is found in the array. For example, 128
		// matches index 3 and the request is sent, while 100 matches nothing, leaves it false and
		// fails with 1.
		boolean invalidBitrate = false;
		for (int i = 0; i < BITRATE_ARRAY.length; i++) {
			if (bitrate == BITRATE_ARRAY[i]) {
				invalidBitrate = true;
				break;
			}
		}
		if (!invalidBitrate) {
			termDeviceInterface.onSetTermBitrateFail(1);
			return;
		}
		terminalState = TERM_SET_BITRATE;
		startTimeoutTimer(timeout);
		sipOperation.info("set", "bitrate", null, null, null, bitrate + "");
	}
	
	/**
	 * 获取摄像机码率
	 */
	public void getBitrate(int timeout) {
		if (!GlobalConfig.bDeviceSelected) {
			termDeviceInterface.onGetTermBitrateFail(11);
			return;
		}
		terminalState = TERM_GET_BITRATE;
		startTimeoutTimer(timeout);
		sipOperation.info("get", "bitrate", null, null, null, null);
	}
	
	/**
	 * 设置摄像机效果分辨率\质量\码率
	 * 
	 * @param framesize	分辨率
	 * 		- FRAMESIZE_WXGA
	 * 		- FRAMESIZE_VGA
	 * 		- FRAMESIZE_QVGA
	 * 		- FRAMESIZE_QQVGA
	 * @param imagequality	图像质量
	 * 		- 范围在1~5之间
	 * @param bitrate	码率
	 * 		- 仅可设置为BITRATE_ARRAY中的一个
	 */
	public void setVisualEffect(int framesize, int imagequality, int bitrate, int timeout) {
		if (!GlobalConfig.bDeviceSelected) {
			termDeviceInterface.onSetTermVisualEffectFail(11);
			return;
		}
		if (framesize < 0 || framesize > 3) {
			termDeviceInterface.onSetTermVisualEffectFail(1);
			return;
		}
		if (imagequality < 1 || imagequality > 5) {
			termDeviceInterface.onSetTermVisualEffectFail(1);
			return;
		}
		boolean invalidBitrate = false;
		for (int i = 0; i < BITRATE_ARRAY.length; i++) {
			if (bitrate == BITRATE_ARRAY[i]) {
				invalidBitrate = true;
				break;
			}
		}
		if (!invalidBitrate) {
			termDeviceInterface.onSetTermVisualEffectFail(1);
			return;
		}
		terminalState = TERM_SET_VISUAL_EFFECT;
		startTimeoutTimer(timeout);
		// All three settings go in one '#'-separated value; framesize 1, quality 3 and bitrate 512
		// give "R=1#Q=3#B=512".
		sipOperation.info("set", "visual effect", null, null, null, "R="+framesize+"#Q="+imagequality+"#B="+bitrate);
	}
	
	/**
	 * 获取摄像机效果分辨率\质量\码率
	 */
	public void getVisualEffect(int timeout) {
		if (!GlobalConfig.bDeviceSelected) {
			termDeviceInterface.onGetTermVisualEffectFail(11);
			return;
		}
		terminalState = TERM_GET_VISUAL_EFFECT;
		startTimeoutTimer(timeout);
		sipOperation.info("get", "visual effect", null, null, null, null);
	}
	
	/**
	 * Pairs items and values by position, so both lists must be non-empty and the same size. The
	 * request goes out as a SIP MESSAGE and its reply comes back through processMessage rather
	 * than processInfo.
	 */
	public void setGeneralConfig(List<String> itemList, List<String> valueList, int timeout) {
		if (!GlobalConfig.bDeviceSelected) {
			termDeviceInterface.onSetTermGeneralConfigFail(11);
			return;
		}
		
		if (itemList == null || itemList.size() == 0) {
			termDeviceInterface.onSetTermGeneralConfigFail(1);
			return;
		}
		
		if (valueList == null || valueList.size() == 0) {
			termDeviceInterface.onSetTermGeneralConfigFail(1);
			return;
		}
		
		if (itemList.size() != valueList.size()) {
			termDeviceInterface.onSetTermGeneralConfigFail(1);
			return;
		}
		terminalState = TERM_SET_GENERAL_CONFIG;
		startTimeoutTimer(timeout);
		sipOperation.message(itemList, valueList);
	}
	
	/**
	 * Sends only item names, with null values; the values read back arrive as a list in
	 * onGetTermGeneralConfigSuccess.
	 */
	public void getGeneralConfig(List<String> itemList, int timeout) {
		if (!GlobalConfig.bDeviceSelected) {
			termDeviceInterface.onGetTermGeneralConfigFail(11);
			return;
		}
		if (itemList != null && itemList.size() != 0) {
			terminalState = TERM_GET_GENERAL_CONFIG;
			startTimeoutTimer(timeout);
			sipOperation.message(itemList, null);
		} else {
			termDeviceInterface.onGetTermGeneralConfigFail(1);
			return;
		}
	}
	
	/*
	 *  SIP代理接口回调函数
	 *  	- 0:processInvite: SIP INVITE请求
	 *  	- 1 processError: SIP协议错误
	 *  	- 2 processInfo: SIP INFO应答
	 */
	
	@Override
	public void processInvite(int inviteState) {
		/* 开始发送Invite请求 */
		int INVITE_START = 0;
		/* Invite 协议协商成功*/
		int INVITE_SUCCESS = 1;
		
		/* 第一步，开始invite请求 */
		if(inviteState == INVITE_START){
			// Starts the INVITE for the camera chosen by the last open call; a
			// SipOperationException is reported as open failure 3.
			try {
				clientInvite(reqCameraIndex);
			} catch (SipOperationException e) {
				e.printStackTrace();
				termDeviceInterface.onOpenTermDeviceFail(3);
			}
		}
		/* 第二步，协议结束 */
		else if(inviteState == INVITE_SUCCESS){			
			// The session is marked selected before the encryption check, so it stays selected and
			// active even when that check then reports failure 9.
			GlobalConfig.bDeviceSelected = true;
			activeCameraIndex = reqCameraIndex;
			
			// The negotiated setting comes from sipOperation, and the local IP and RTP ports are
			// appended to it; setRtpInfo and authenVideoPassword read it later.
			currentSetting = sipOperation.getCameraSetting();
			currentSetting.appendCameraPara(NetTools.getLocalIp(), rtpAudioPort, rtpVideoPort);
			
			try {
				// Blocks the calling thread for 100 ms; an interrupt only ends the wait early and
				// is otherwise ignored.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				
			}
			
			// Any encryption value other than "None" (in any case) stops here with failure 9.
			// authenVideoPassword then parses that same value.
			if (!currentSetting.encryption.equalsIgnoreCase("None")) {
				termDeviceInterface.onOpenTermDeviceFail(9);
				return;
			}
			
			// Reached only for an unencrypted stream, so video decryption in rtpTools is turned
			// off before success is reported.
			rtpTools.disableVideoEncrypt();	
			termDeviceInterface.onOpenTermDeviceSuccess();
		}
	}
	
	@Override
	public void processError(String error) {
		// Only logs and reports the device as closed; no state is reset here.
		Log.w("TermDevice","Process Error");
		termDeviceInterface.onTermDeviceClosed();
	}

	@Override
	public void processInfo(boolean status, String value) {
		// Stops the pending timeout so it cannot report a second failure for the same command. The
		// timeout handler also enters here itself, with status false and a null value.
		terminalTimer.cancel();
		
		// Codes 13 and 14 fall to the default case here and produce no callback, because their
		// replies are handled by processMessage.
		switch(terminalState) {
			case TERM_OPERATE_PTZ:
				if (status) {
					termDeviceInterface.onOperateTermPTZSuccess();
				} else {
					termDeviceInterface.onOperateTermPTZFail(-1);
				}
				break;
			case TERM_GET_PTZ_ABILITY:
				if (status) {
					termDeviceInterface.onGetTermPTZAbilitySuccess(value);
				} else {
					termDeviceInterface.onGetTermPTZAbilityFail(-1);
				}
				break;
			case TERM_SET_FRAMESIZE:
				if (status) {
					termDeviceInterface.onSetTermFramesizeSuccess();
				} else {
					termDeviceInterface.onSetTermFramesizeFail(-1);
				}
				break;
			case TERM_GET_FRAMESIZE:
				if (status) {
					termDeviceInterface.onGetTermFramesizeSuccess(value);
				} else {
					termDeviceInterface.onGetTermFramesizeFail(-1);
				}
				break;
			case TERM_SET_FRAMERATE:
				if (status) {
					termDeviceInterface.onSetTermFramerateSuccess();
				} else {
					termDeviceInterface.onSetTermFramerateFail(-1);
				}
				break;
			case TERM_GET_FRAMERATE:
				if (status) {
					termDeviceInterface.onGetTermFramerateSuccess(value);
				} else {
					termDeviceInterface.onGetTermFramerateFail(-1);
				}
				break;
			case TERM_SET_IMAGE_QUALITY:
				if (status) {
					termDeviceInterface.onSetTermImageQualitySuccess();
				} else {
					termDeviceInterface.onSetTermImageQualityFail(-1);
				}
				break;
			case TERM_GET_IMAGE_QUALITY:
				if (status) {
					termDeviceInterface.onGetTermImageQualitySuccess(value);
				} else {
					termDeviceInterface.onGetTermImageQualityFail(-1);
				}
				break;
			case TERM_SET_BITRATE:
				if (status) {
					termDeviceInterface.onSetTermBitrateSuccess();
				} else {
					termDeviceInterface.onSetTermBitrateFail(-1);
				}
				break;
			case TERM_GET_BITRATE:
				if (status) {
					termDeviceInterface.onGetTermBitrateSuccess(value);
				} else {
					termDeviceInterface.onGetTermBitrateFail(-1);
				}
				break;
			case TERM_SET_VISUAL_EFFECT:
				if (status) {
					termDeviceInterface.onSetTermVisualEffectSuccess();
				} else {
					termDeviceInterface.onSetTermVisualEffectFail(-1);
				}
				break;
			case TERM_GET_VISUAL_EFFECT:
				if (status) {
					termDeviceInterface.onGetTermVisualEffectSuccess(value);
				} else {
					termDeviceInterface.onGetTermVisualEffectFail(-1);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void processMessage(boolean status, List<String> values) {
		// Mirrors processInfo for the two MESSAGE-based commands; the reply list is passed to the
		// callback as it is.
		terminalTimer.cancel();
		
		switch(terminalState) {
		case TERM_SET_GENERAL_CONFIG:
			if (status) {
				termDeviceInterface.onSetTermGeneralConfigSuccess();
			} else {
				termDeviceInterface.onSetTermGeneralConfigFail(-1);
			}
			break;
		case TERM_GET_GENERAL_CONFIG:
			if (status) {
				termDeviceInterface.onGetTermGeneralConfigSuccess(values);
			} else {
				termDeviceInterface.onGetTermGeneralConfigFail(-1);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void processBye() {
		// Clearing the active index lets a later openDevice for the same camera go through the
		// full register path again.
		activeCameraIndex = -1;
		termDeviceInterface.onCloseTermDeviceSuccess();
	}
	
	/**
	 * 注册
	 * 
	 * @param reqCameraIndex	摄像机的下标
	 * @throws SipOperationException	sip协议处理异常
	 */
	private void clientRegister(int reqCameraIndex) throws SipOperationException {
		// An out-of-range index returns without any callback, so the caller gets neither success
		// nor failure.
		if (reqCameraIndex < 0 || reqCameraIndex > GlobalConfig.deviceNumberArray.length) {
			return;
		}
		
		// 获取设备对应的Server信息
		String equipNo = GlobalConfig.deviceNumberArray[reqCameraIndex];
		String sipIp = GlobalConfig.soapParser.getSipServerIp(equipNo);
		String sipPortString = GlobalConfig.soapParser.getSipServerPort(equipNo);
		String stunIp = GlobalConfig.soapParser.getStunServerIp(equipNo);
		String stunPortString = GlobalConfig.soapParser.getStunServerPort(equipNo);
		String domainString = GlobalConfig.soapParser.getSipServerDomain(equipNo);
		String sipServerNameString = GlobalConfig.soapParser.getSipServerName(equipNo);
		
		// Any missing server field is reported as registration failure 3 before any network work
		// starts.
		if (sipIp == null || sipPortString == null || stunIp == null || stunPortString == null ||
				domainString == null || sipServerNameString == null) {
			termDeviceInterface.onOpenTermDeviceFail(3);
			return;
		}
		
		localIp = NetTools.getLocalIp();
		
		int sipPort = 0;
		int stunPort = 0;
		// A non-numeric port is also reported as failure 3, here without a stack trace.
		try {
			sipPort = Integer.parseInt(sipPortString);
			stunPort = Integer.parseInt(stunPortString);
		} catch (Exception e) {
			termDeviceInterface.onOpenTermDeviceFail(3);
			return;
		}
		
		// The registration Call-ID has the form "<generated id>@<local IP>" and is separate from
		// the INVITE Call-ID made in clientInvite.
		localSipPort = NetTools.generateSipPort();
		sipRegCallIdString = NetTools.generateCallId() + "@" + localIp;

		// 探测音频和视频端口的NAT类型
		netTool = new NetTools();
		// Each external IP and port pair is read right after its own detectNatType call and before
		// the next probe on the same netTool, so each pair belongs to its own port.
		rtpAudioPort = NetTools.generateRtpAudioPort();
		audioNatType = netTool.detectNatType(stunIp, stunPort, rtpAudioPort);
		audioExternalIp = netTool.getExternalIp();
		audioExternalPort = netTool.getExternalPort();
		
		rtpVideoPort = NetTools.generateRtpVideoPort();
		videoNatType = netTool.detectNatType(stunIp, stunPort, rtpVideoPort);
		videoExternalIp = netTool.getExternalIp();
		videoExternalPort = netTool.getExternalPort();

		// Keeps the larger of the two types; for example, audio 2 and video 3 give 3.
		natType = (audioNatType > videoNatType)? audioNatType : videoNatType;
		
		// Both From and To carry the local user at the SIP server address, and Contact points back
		// at the local IP and SIP port chosen above.
		String domainIP = GlobalConfig.soapParser.getSipServerIp(equipNo);
		sipOperation.init(userName, localIp, localSipPort);
		sipOperation.setFrom(userName, domainIP, sipPort);
		sipOperation.setTo(userName, domainIP, sipPort);
		sipOperation.setContact(userName, localIp, localSipPort);
		sipOperation.setCallId(sipRegCallIdString);
		sipOperation.setContentType("text", "xml");
		// Registration always starts at CSeq 1, while the INVITE paths use 20.
		sipOperation.setCSeq(1);
		sipOperation.setNatType(natType);
		sipOperation.setAccount(userName, password);
		sipOperation.register();
		
		this.reqCameraIndex = reqCameraIndex;
		return;
	}
	
	/**
	 * 连接摄像机
	 * 
	 * @param reqCameraIndex	摄像机的下标
	 * @throws SipOperationException	sip协议处理异常
	 */
	private void clientInvite(int reqCameraIndex) throws SipOperationException {
		// Relies on netTool, localIp and localSipPort left by clientRegister, and on server fields
		// that clientRegister has already checked for null.
		String equipNo = GlobalConfig.deviceNumberArray[reqCameraIndex];
		String accountString;
		String sipPortString;
		String sipIpString;
		String localModeString;
		
		accountString = GlobalConfig.soapParser.getDeviceAccount(reqCameraIndex);
		sipPortString = GlobalConfig.soapParser.getSipServerPort(equipNo);
		sipIpString = GlobalConfig.soapParser.getSipServerIp(equipNo);		
		int sipPort = Integer.parseInt(sipPortString);
		
		// 设置INVITE消息信息
		// 探测是否局域网
		String deviceNumberString = GlobalConfig.soapParser.getDeviceNumber(reqCameraIndex);
		String sipServerNameString = GlobalConfig.soapParser.getSipServerName(equipNo);
		String sipServerDomainString = GlobalConfig.soapParser.getSipServerDomain(equipNo);
		String sipServerIpString = GlobalConfig.soapParser.getSipServerIp(equipNo);
		String sipServerPortString = GlobalConfig.soapParser.getSipServerPort(equipNo);
		int sipServerPort = Integer.parseInt(sipServerPortString);
		
		/* 探测局域网 */
		if(netTool.dectectLocalCamera(deviceNumberString, accountString, 
				sipServerNameString, sipServerDomainString, sipServerIpString, sipServerPort) == null){
			// Local mode is "True" only when the LAN probe returns a non-null result.
			localModeString = "False";
		}else{
			localModeString = "True";
		}
		
		// To and Route point at the camera account on the SIP server, From is the local user at
		// that server, and Contact is the local address.
		sipOperation.init(userName, sipIpString, sipPort);
		sipOperation.setFrom(userName, sipIpString, sipPort);
		sipOperation.setTo(accountString, sipIpString, sipPort);
		sipOperation.setContact(userName, localIp, localSipPort);
		sipOperation.setRoute(accountString, sipIpString, sipPort);
		// A fresh Call-ID for each INVITE; setRtpInfo later passes this one to rtpTools.
		sipCallIdStr = NetTools.generateCallId() + "@" + localIp;
		sipOperation.setCallId(sipCallIdStr);
		sipOperation.setCSeq(20);
		sipOperation.setLocalMode(localModeString);
		sipOperation.setNatType(natType);
		
		// 设定SDP信息
		sipOperation.setContentType("application", "sdp");
		// Offers the STUN-mapped external addresses, so STUN probing must already have run.
		sipOperation.invite(audioExternalIp, audioExternalPort, videoExternalIp, videoExternalPort);
		this.reqCameraIndex = reqCameraIndex;				
	}
	
	/**
	 * 重新连接摄像机
	 * 
	 * @param reqCameraIndex	摄像机的下标
	 * @throws SipOperationException	sip协议处理异常
	 */
	private void clientReconnect(int reqCameraIndex) throws SipOperationException {
		// Builds the same INVITE as clientInvite, with one difference: the NAT type is fixed.
		String equipNo = GlobalConfig.deviceNumberArray[reqCameraIndex];
		String accountString;
		String sipPortString;
		String sipIpString;
		String localModeString;
		
		accountString = GlobalConfig.soapParser.getDeviceAccount(reqCameraIndex);
		sipPortString = GlobalConfig.soapParser.getSipServerPort(equipNo);
		sipIpString = GlobalConfig.soapParser.getSipServerIp(equipNo);		
		int sipPort = Integer.parseInt(sipPortString);
		
		// 设置INVITE消息信息
		// 探测是否局域网
		String deviceNumberString = GlobalConfig.soapParser.getDeviceNumber(reqCameraIndex);
		String sipServerNameString = GlobalConfig.soapParser.getSipServerName(equipNo);
		String sipServerDomainString = GlobalConfig.soapParser.getSipServerDomain(equipNo);
		String sipServerIpString = GlobalConfig.soapParser.getSipServerIp(equipNo);
		String sipServerPortString = GlobalConfig.soapParser.getSipServerPort(equipNo);
		int sipServerPort = Integer.parseInt(sipServerPortString);
		
		/* 探测局域网 */
		if(netTool.dectectLocalCamera(deviceNumberString, accountString, 
				sipServerNameString, sipServerDomainString, sipServerIpString, sipServerPort) == null){
			localModeString = "False";
		}else{
			localModeString = "True";
		}
		
		sipOperation.init(userName, sipIpString, sipPort);
		sipOperation.setFrom(userName, sipIpString, sipPort);
		sipOperation.setTo(accountString, sipIpString, sipPort);
		sipOperation.setContact(userName, localIp, localSipPort);
		sipOperation.setRoute(accountString, sipIpString, sipPort);
		sipCallIdStr = NetTools.generateCallId() + "@" + localIp;
		sipOperation.setCallId(sipCallIdStr);
		sipOperation.setCSeq(20);
		sipOperation.setLocalMode(localModeString);
		// Sends NAT type 4 instead of the detected natType.
		sipOperation.setNatType(4);
		
		// 设定SDP信息
		sipOperation.setContentType("application", "sdp");
		sipOperation.invite(audioExternalIp, audioExternalPort, videoExternalIp, videoExternalPort);
		this.reqCameraIndex = reqCameraIndex;		
	}
	
	/**
	 * 设置SessionID
	 * 
	 * @param strSession	会话标识
	 */
	public static void setSessionId(String strSession) {
		// Static, so it is shared by every TermDevice instance and used by whichever one calls
		// setRtpInfo next.
		sipSessionId = strSession;
	}
	
	/**
	 * 设置RTP的连接参数
	 */
	public void setRtpInfo()
	{
		// Needs currentSetting, which is set only after INVITE_SUCCESS. Earlier connection info is
		// cleared before the new destination and source addresses, session id and call id are
		// applied.
		rtpTools.resetConnectonInfo();
		rtpTools.setAudioIpAndPort(currentSetting.dstAudioIp, currentSetting.dstAudioPort);
		rtpTools.setVideoIpAndPort(currentSetting.dstVideoIp, currentSetting.dstVideoPort);
		rtpTools.setLocalAudioIpAndPort(currentSetting.srcAudioIp, currentSetting.srcAudioPort);
		rtpTools.setLocalVideoIpAndPort(currentSetting.srcVideoIp, currentSetting.srcVideoPort);
		rtpTools.setSessionId(sipSessionId);
		rtpTools.setCallId(sipCallIdStr);
	}
	
	//StringToHex
	private int string2Hex(String hexString) {
		// Parses lowercase hex digits after a two-character prefix. For example, "0x1f" leaves
		// "1f", which gives 1·16 + 15 = 31, and "0x1" gives 1.
		int ret = 0;
		
		hexString = hexString.toLowerCase();
		//如果包含0x则去掉
		int index = hexString.indexOf("0x");
		String retString;
		int startPoint = 2;
		if(index > 0) {
			startPoint = index + 1 + 2;
		}
		retString = hexString.substring(startPoint);
		
		// Each digit is multiplied by 16 once for every digit to its right, and the results are
		// summed.
		for(int i=0; i<retString.length(); i++) {
			int temp = retString.charAt(i);
			if(temp >= 48 && temp <= 57) {
				temp = temp - 48;
			}else {
				temp = temp - 97 + 10;
			}
			for(int j=0; j<retString.length()-i-1 ;j++) {
				temp *= 16;
			}
			ret += temp; 
		}
		
		return ret;
	}
	
	/**
	 * 根据编码来计算哈希值
	 * 
	 * @param plain_text	需要计算的明文字符串
	 * @param algorithm	哈希算法,取值如下：
	 * 		- 1:使用MD5算法
	 * @return	哈希值
	 */
	private byte[] calHash(String plain_text, int algorithm) {
		// Only algorithm 1 (MD5) produces a digest. Any other code, a null text or a missing MD5
		// provider returns null, and getBytes uses the platform default charset.
		byte[] ret = null;
		
		if (plain_text == null) {
			return ret;
		}
		
		switch (algorithm) {
		case 1:
			byte[] src = plain_text.getBytes();

			MessageDigest md;
			try {
				md = MessageDigest.getInstance("MD5");
				ret = md.digest(src);
			} catch (NoSuchAlgorithmException e) {
			}			
			break;
		default:
			break;
		}
		return ret;
	}
	
	/**
	 * 将字节文本转换成16进制
	 * 
	 * @param byte_text	字节文本
	 * @return	字节文本的16进制形式
	 */
	String bytes2Hexstring(byte[] byte_text) {
		 // Gives two lowercase hex digits per byte; the & 0xFF stops sign extension, so byte -1
		 // becomes "ff" rather than a longer string.
		 String hex_string = "";
		 
		 for (int i = 0; i < byte_text.length; i++) {
		      hex_string+=String.format("%02x", byte_text[i]&0xFF);
		 }
		 return hex_string;
	}
	
	/**
	 * 认证视频密码
	 * 
	 * @param password	密码
	 */
	public boolean authenVideoPassword(String password) {
		// The encryption string is expected to hold four '&'-separated fields: cipher code, hash
		// code, random value and expected key hash. For example, "a&b&c&d" gives alg a, hash b,
		// random c and key hash d.
		String encryptionStr = currentSetting.encryption;
		
		String algStr = null;
		String hashAlgStr = null;
		String randomStr = null;
		String keyHashStr = null;
		final int stringStart = 0;
		int stringEnd;
		
		int seqStart = stringStart;
		stringEnd = encryptionStr.indexOf("&");
		// A field is taken only when an '&' is found after position 0. A field that is missing
		// leaves its string null, and seqStart stays where it was.
		if (stringEnd > 0) {
			algStr = encryptionStr.substring(seqStart, stringEnd);
			seqStart = stringEnd + 1;
		}
		
		stringEnd = encryptionStr.indexOf("&", seqStart);
		if (stringEnd > 0) {
			hashAlgStr = encryptionStr.substring(seqStart, stringEnd);
			seqStart = stringEnd + 1;
		}
		
		stringEnd = encryptionStr.indexOf("&", seqStart);
		if (stringEnd > 0) {
			randomStr = encryptionStr.substring(seqStart, stringEnd);
			seqStart = stringEnd + 1;
		}
		
		// Everything after the last '&' that was consumed is the expected hash.
		keyHashStr = encryptionStr.substring(seqStart);
		
		// The hash code is parsed as hex, so "0x1" gives 1 and MD5 is used.
		int hashAlg = string2Hex(hashAlgStr);
		// Hashes password + ":" + random and compares the lowercase hex result with the expected
		// hash; the comparison is case sensitive.
		byte[] keyHash = calHash(password + ":" + randomStr, hashAlg);
		String keyHashString = bytes2Hexstring(keyHash);
		
		if (!keyHashString.equals(keyHashStr)) {
			return false;
		}
		
		// Only on a match is rtpTools given the digest of the password alone and the parsed cipher
		// code.
		rtpTools.setVideoPassword(calHash(password, hashAlg), string2Hex(algStr));
		
		return true;
	}
	
}
