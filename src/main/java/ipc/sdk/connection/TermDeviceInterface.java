/*
 * Declares the callbacks through which results of operations on a term device are reported: open
 * and close, general config, PTZ control and ability, image quality, visual effect, bitrate,
 * framerate and frame size. Nearly every operation comes as a pair: a Success method carrying any
 * fetched value, and a Fail method carrying an int error code. Fetched values arrive as a String,
 * except general config, which arrives as a List<String>. onTermDeviceClosed stands apart from the
 * close-request pair, with no argument and no Fail twin.
 */
package ipc.sdk.connection;

import java.util.List;

/**
 * Every method returns void, so an implementation cannot hand anything back through a callback.
 * The int error codes are passed through with no range fixed here. The String values for PTZ
 * ability, image quality, visual effect, bitrate, framerate and frame size are raw text whose
 * format this interface does not define, so the implementer parses them. The general config list
 * is read by position, indexes 0 to 3, so code reading it should check its size before indexing,
 * or a short list throws IndexOutOfBoundsException.
 */
public interface TermDeviceInterface 
{
	/**
	 * @category OpenTermDevice
	 * 打开端设备成功
	 */
    void onOpenTermDeviceSuccess();
    
	/**
	 * @category OpenTermDevice
	 * 打开端设备失败
	 * @param errorCode 错误码
	 */
    void onOpenTermDeviceFail(int errorCode);
    
	/**
	 * @category CloseTermDevice
	 * 关闭端设备成功
	 */
    void onCloseTermDeviceSuccess();
	
	/**
	 * @category CloseTermDevice
	 * 关闭端设备失败
	 * @param errorCode 错误码
	 */
    void onCloseTermDeviceFail(int errorCode);
	
	/**
	 * @category TermDeviceClosed
	 */
    void onTermDeviceClosed();
    
	/**
	 * @category GetTermGeneralConfig
	 * 端设备获取基本信息，包括如下的配置项
	 * config[0]: 名称
	 * config[1]: 主端设备加入端设备个数
	 * config[2]: 对应的子端设备加入主端设备个数
	 * config[3]: Group上次的工作模式
	 */
    void onGetTermGeneralConfigSuccess(List<String> config);
    
	/**
	 * @category GetTermGeneralConfig
	 * 端设备获取基本信息失败
	 * @param errorCode 错误码
	 */
    void onGetTermGeneralConfigFail(int errorCode);
    
	/**
	 * @category SetTermGeneralConfig
	 * 端设备设置基本信息成功
	 */
    void onSetTermGeneralConfigSuccess();
    
	/**
	 * @category SetTermGeneralConfig
	 * 端设备设置基本信息失败
	 * @param errorCode 错误码
	 */
    void onSetTermGeneralConfigFail(int errorCode);
    
	/**
	 * @category OperateTermPTZ
	 * 操作端设备PTZ成功
	 */
    void onOperateTermPTZSuccess();
    
	/**
	 * @category OperateTermPTZ
	 * 操作端设备PTZ失败
	 * @param errorCode 错误码
	 */
    void onOperateTermPTZFail(int errorCode); 
    
	/**
	 * @category GetTermPTZAbility
	 * 获取端设备PTZ能力成功
	 * @param ptzAbility 端设备PTZ的能力
	 */
    void onGetTermPTZAbilitySuccess(String ptzAbility);
    
	/**
	 * @category GetTermPTZAbility
	 * 获取端设备PTZ能力失败
	 * @param errorCode 错误码
	 */
    void onGetTermPTZAbilityFail(int errorCode);
    
	/**
	 * @category GetTermImageQuality
	 * 获取端设备视频图像质量成功
	 * @param imageQuality 端设备视频图像质量
	 */
    void onGetTermImageQualitySuccess(String imageQuality);
    
	/**
	 * @category GetTermImageQuality
	 * 获取端设备视频图像质量失败
	 * @param errorCode 错误码
	 */
    void onGetTermImageQualityFail(int errorCode);
    
	/**
	 * @category SetTermImageQuality
	 * 设置端设备视频图像质量成功
	 */
    void onSetTermImageQualitySuccess();
    
	/**
	 * @category SetTermImageQuality
	 * 设置端设备视频图像质量失败
	 * @param errorCode 错误码
	 */
    void onSetTermImageQualityFail(int errorCode);
    
	/**
	 * @category GetTermVisualEffect
	 * 获取端设备视觉效果参数成功
	 * @param visualEffect 端设备视觉效果参数
	 */
    void onGetTermVisualEffectSuccess(String visualEffect);
    
	/**
	 * @category GetTermVisualEffect
	 * 获取端设备视觉效果参数失败
	 * @param errorCode 错误码
	 */
    void onGetTermVisualEffectFail(int errorCode);
    
	/**
	 * @category SetTermVisualEffect
	 * 设置端设备视觉效果参数成功
	 */
    void onSetTermVisualEffectSuccess();
    
	/**
	 * @category SetTermVisualEffect
	 * 设置端设备视觉效果参数失败
	 * @param errorCode 错误码
	 */
    void onSetTermVisualEffectFail(int errorCode);
    
	/**
	 * @category GetTermBitrate
	 * 获取端设备码率成功
	 * @param BitRate 端设备码率
	 */
    void onGetTermBitrateSuccess(String BitRate);
    
	/**
	 * @category GetTermBitrate
	 * 获取端设备码率失败
	 * @param errorCode 错误码
	 */
    void onGetTermBitrateFail(int errorCode);
    
	/**
	 * @category SetTermBitrate
	 * 设置端设备码率成功
	 */
    void onSetTermBitrateSuccess();
    
	/**
	 * @category SetTermBitrate
	 * 设置端设备码率失败
	 * @param errorCode 错误码
	 */
    void onSetTermBitrateFail(int errorCode);
    
	/**
	 * @category GetTermFramerate
	 * 获取端设备帧率成功
	 * @param Framerate 端设备帧率
	 */
    void onGetTermFramerateSuccess(String Framerate);
    
	/**
	 * @category GetTermFramerate
	 * 获取端设备帧率失败
	 * @param errorCode 错误码
	 */
    void onGetTermFramerateFail(int errorCode);
    
	/**
	 * @category SetTermFramerate
	 * 设置端设备帧率成功
	 */
    void onSetTermFramerateSuccess();
    
	/**
	 * @category SetTermFramerate
	 * 设置端设备帧率失败
	 * @param errorCode 错误码
	 */
    void onSetTermFramerateFail(int errorCode);
    
	/**
	 * @category GetTermFramesize
	 * 获取端设备帧大小成功
	 * @param Framesize 端设备帧大小
	 */
    void onGetTermFramesizeSuccess(String Framesize);
    
	/**
	 * @category GetTermFramesize
	 * 获取端设备帧大小失败
	 * @param errorCode 错误码
	 */
    void onGetTermFramesizeFail(int errorCode);
    
	/**
	 * @category SetTermFramesize
	 * 设置端设备帧大小成功
	 */
    void onSetTermFramesizeSuccess();
    
	/**
	 * @category SetTermFramesize
	 * 设置端设备帧大小失败
	 * @param errorCode 错误码
	 */
    void onSetTermFramesizeFail(int errorCode);
}
