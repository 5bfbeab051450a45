/*
 * Holds camera attributes as public String fields with no logic; every field starts null.
 * Numeric-looking values such as port, IPs and masks are kept as text, so callers parse them
 * themselves.
 */
package ipc.sdk.connection;

// 连接摄像机后，获取到的摄像机属性。
public class LocalAttribute {
    public String manufacturer;
    public String model;
    public String intVersion;
    /**
     * Stored as text, unlike the int ports in CameraSetting.
     */
    public String port;
    public String ESSID;
    public String currentVersion;
    public String mac;
    public String rtp;
    public String ethFlags;
    public String ethIP;
    public String ethMask;
    public String name;
    public String OEMID;
    public String sn;
    public String netStatus;
    public String mode;
    public String wifiIP;
    public String hardVersion;
    public String factoryVersion;
    public String wifiFlags;
    public String wifiMask;
    public String custom;
}
