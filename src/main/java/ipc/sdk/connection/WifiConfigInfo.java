/*
 * Holds one network interface's settings as public String fields, delivered by both the Ethernet
 * and the WiFi get-config callbacks; nothing here validates or converts them.
 */
package ipc.sdk.connection;

/**
 * WifiConfigInfo的详细定义请参考SDK文档说明，默认都是字符串
 */
public class WifiConfigInfo 
{
    public String mac;
    /**
     * Flags such as enable arrive as text, so compare strings rather than expecting a boolean.
     */
    public String enable;
    public String essid;         /* WIFI名称*/
    public String ipAddr;        /* IP地址 */
    public String netMask;       /* 子网掩码 */
    public String defaultGateway;
    public String wepAuth;
    public String securityOption;
    public String wifiFlags;
    public String fragment;     /*分片阈值*/
    public String rtscts;        /* RTS/CTS 阈值*/
    public String bitrate;      /*比特率*/
    public String ipStatic;      /* Use static IP on this interface */
    public String dnsStatic;     /* Use static dns "dns1 dns2"*/
    public String password;
    public String dns1;          /* 主DNS */
    public String dns2;          /* 备用DNS */
    public String currentTime;   /* 设备开机后的时间累积，单位为秒*/
    public String dhcPupTime;    /* 设备重新自动获取IP地址到现在的时间*/
}
