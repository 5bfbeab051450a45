/*
 * Holds one scanned wireless network as public Strings, delivered in the list passed to
 * onSearchWifiFinished.
 */
package ipc.sdk.connection;

/**
 * WlanConfigInfo的详细定义请参考SDK文档说明，默认都是字符串
 */
public class WlanConfigInfo 
{
    public String essid;
    public String keyManagement;
    public String bEncryptionEnable;
    public String bWpaEnable;
    public String bWpa2Enable;
    public String last;
    public String linkQuality;
}
