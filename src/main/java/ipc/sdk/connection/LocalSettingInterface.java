package ipc.sdk.connection;

import java.util.List;

/**
 * 本地设备配置回调接口
 */
public interface LocalSettingInterface 
{
	/**
	 * 搜索摄像机完成
	 * @param success 是否搜索成功
	 * @param localAttributeList 搜索到的摄像机属性列表，摄像机属性包括IP地址、模组版本号、模组分辨率、模组SD卡状态、模组名称、模组名称、网络参数
	 * @remark 摄像机属性的详细定义请参考 {@link LocalAttribute}
	 */
    void onSearchCameraFinished(boolean success, List<LocalAttribute> localAttributeList);
    
    /**
     * 设置SDK管理员信息完成
     * @param success 是否设置管理员成功
     */
    void onSetAdminInfoFinished(boolean success);
    
    /**
     * 认证SDK管理员信息完成
     * @param success 是否认证管理员成功
     */
    void onAuthAdminInfoFinished(boolean success);
    
    /**
     * 设置时间完成
     * @param success 是否设置时间成功
     */
    void onSetTimeFinished(boolean success);
    
    /**
     * 获取时间完成
     * @param success 是否获取设置时间成功
     * @param time 返回的时间字符串
     */
    void onGetTimeFinished(boolean success, String time);
    
    /**
     * 设置网络配置完成
     * @param success 是否设置网络配置成功
     */
    void onSetEthernetConfigFinished(boolean success);
    
    /**
     * 获取网络配置完成
     * @param success 是否获取网络配置成功
     * @param ethernetConfigInfo Ethernet配置信息
     */
    void onGetEthernetConfigFinished(boolean success, WifiConfigInfo ethernetConfigInfo);
    
    /**
     * 设置WIFI配置完成，注意设置静态IP等仍需要重启C3模块才会生效。
     * @param success 是否设置WIFI配置成功
     */
    void onSetWifiConfigFinished(boolean success);
    
    /**
     * 获取WIFI配置完成
     * @param success 是否获取WIFI配置成功
     * @param wifiConfigInfo WIFI配置信息
     */
    void onGetWifiConfigFinished(boolean success, WifiConfigInfo wifiConfigInfo);
    
    /**
     * 搜索无线网络完成
     * @param success 是否搜索无线网络成功
     * @param wlanConfigInfoList 未线扫描到的无线网络信息列表
     * @remark 无线网络信息包括：wifi名称、加密算法、加密是否使能、wifi的连接质量
     */
    void onSearchWifiFinished(boolean success, List<WlanConfigInfo> wlanConfigInfoList);
    
    /**
     * 格式化存储卡完成
     * @param success 是否格式化存储卡成功
     */
    void onFormatMemoryCardFinished(boolean success);
    
    /**
     * 重启普通服务完成
     * @param success 是否重启普通服务成功
     */
    void onRestartHttpFinished(boolean success);
    
    /**
     * 重启视频服务完成
     * @param success 是否重启视频服务成功
     */
    void onRestartVideoServiceFinished(boolean success);
    
    /**
     * 重启拍照服务完成
     * @param success 是否重启拍照服务成功
     */
    void onRestartSnapshotFinished(boolean success);
    
    /**
     * 重启设备完成
     * @param success 是否重启设备成功
     */
    void onRestartSystemFinished(boolean success);
    
    /**
     * 恢复出厂配置完成
     * @param success 是否恢复出厂配置成功
     */
    void onRestoreConfigFinished(boolean success);
    
    /**
     * 设置基本配置信息完成
     * @param success 是否设置基本配置信息成功
     */
    void onSetGeneralConfigFinished(boolean success);
    
    /**
     * 获取基本配置信息完成
     * @param success 是否获取基本配置信息成功
     * @param generalInfoList 基本配置信息的字符串列表，其中每项对应的内容如下
     * @remark 配置名称 value_length f_v f_h last_mode last_power tv_out qqlive log_level present main_device
     */
    void onGetGeneralConfigFinished(boolean success, List<String> generalInfoList);
}
