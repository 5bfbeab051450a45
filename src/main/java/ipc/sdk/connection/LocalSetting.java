/*
 * Talks to cameras on the local network by sending XML requests as UDP datagrams to port 500 at a
 * broadcast address, then collecting replies until no datagram arrives for the given number of
 * seconds. Every public method reports its outcome only through the LocalSettingInterface
 * callback, so setLocalSettingInterface must be called before any of them. Most commands validate
 * their arguments, build a params fragment and go through localMethod. localMethod wraps the
 * fragment with generateRequest, adds a Base64 "username:password" auth and the phone's Wi-Fi IP
 * and MAC, and parses replies with XmlParser into the shared xmlResult field, which the get
 * methods read right after. searchIPCam and searchWifi run their own receive loops, and all
 * methods block the calling thread.
 */
package ipc.sdk.connection;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import ipc.sdk.sip.XmlParser;
import ipc.sdk.soap.SoapOperation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class LocalSetting {
	/**
	 * Sent unchanged in the client_version element of every request.
	 */
	private static final String clientVersion = "1.0.0";//版本号
	/**
	 * Size of each receive buffer; DatagramSocket.receive discards any bytes of a datagram beyond
	 * this length.
	 */
	private static final int udpRecvBufLen = 2048;//UDP接收缓冲区大小
	/**
	 * Every request goes to this port; replies come back to the ephemeral local port of the socket
	 * that sent the request.
	 */
	private static final int dstUdpPort = 500;//目的端口
	// A setting that points the broadcast at this machine; the LAN's broadcast address otherwise.
	private static final String broadcastAddress = System.getProperty("ramili.lanBroadcast", "255.255.255.255");
	/**
	 * Null until setLocalSettingInterface is called, and every public method calls it on every
	 * path, so it must be set first.
	 */
	private LocalSettingInterface localSettingInterface = null;//局域网设置接口
	/**
	 * Used only to reach WifiManager for the local IP and MAC placed in each request.
	 */
	private Context context = null;//Context
	/**
	 * Last reply parsed by localMethod; it is cleared at the start of each localMethod call and
	 * read by the get methods only after localMethod returned true.
	 */
	private XmlParser xmlResult = null;//XML结果

	//构造函数
	public LocalSetting(Context context){
		this.context = context;
	}
	//设置接口
	public void setLocalSettingInterface(LocalSettingInterface inter){
		this.localSettingInterface = inter;
	}
	//获取本机Mac地址
	private String getLocalMacAddress() {
		// The MAC comes from the current Wi-Fi connection info and is copied into client_mac of
		// every request.
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}
	//获取本机IP地址
	private String getLocalIpAddress(){
		String ip = null;
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// When Wi-Fi is disabled ip stays null, and string concatenation in generateRequest then
		// writes the text "null" into client_ipaddr.
		if (wifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// WifiInfo returns the IPv4 address as an int with the first octet in the lowest byte,
			// which is why intToIp reads bytes from low to high.
			int ipAddress = wifiInfo.getIpAddress();
			ip = intToIp(ipAddress);
		}
		return ip;
	}

	private String intToIp(int i) {
		return (i & 0xFF ) + "." + ((i >> 8 ) & 0xFF) + "." + ((i >> 16 ) & 0xFF) + "." + ( i >> 24 & 0xFF);
    }
	//生成WiFi配置参数
	private String generateWifiParam(WifiConfigInfo wifiConfig){
		// Each non-null field becomes one element, in this fixed order, and null fields are left
		// out entirely, so an all-null config yields an empty string; only essid and password are
		// XML-escaped, and the other values are inserted as they are.
		String param = "";
		if (wifiConfig.enable != null) {
			param += "<enable>" + wifiConfig.enable + "</enable>";
		}
		if (wifiConfig.essid != null) {
			param += "<essid>" + SoapOperation.escapeXml(wifiConfig.essid) + "</essid>";
		}
		if (wifiConfig.securityOption != null) {
			param += "<securityoption>" + wifiConfig.securityOption
					+ "</securityoption>";
		}
		if (wifiConfig.wepAuth != null) {
			param += "<wepauth>" + wifiConfig.wepAuth + "</wepauth>";
		}
		if (wifiConfig.password != null) {
			param += "<password>" + SoapOperation.escapeXml(wifiConfig.password) + "</password>";
		}
		if (wifiConfig.rtscts != null) {
			param += "<rtscts>" + wifiConfig.rtscts + "</rtscts>";
		}
		if (wifiConfig.fragment != null) {
			param += "<fragment>" + wifiConfig.fragment + "</fragment>";
		}
		if (wifiConfig.bitrate != null) {
			param += "<bitrate>" + wifiConfig.bitrate + "</bitrate>";
		}
		if (wifiConfig.ipStatic != null) {
			param += "<ipstatic>" + wifiConfig.ipStatic + "</ipstatic>";
		}
		if (wifiConfig.ipAddr != null) {
			param += "<ipaddr>" + wifiConfig.ipAddr + "</ipaddr>";
		}
		if (wifiConfig.netMask != null) {
			param += "<netmask>" + wifiConfig.netMask + "</netmask>";
		}
		if (wifiConfig.defaultGateway != null) {
			param += "<defaultgateway>" + wifiConfig.defaultGateway
					+ "</defaultgateway>";
		}
		if (wifiConfig.dnsStatic != null) {
			param += "<dnsstatic>" + wifiConfig.dnsStatic + "</dnsstatic>";
		}
		if (wifiConfig.dns1 != null) {
			param += "<dns1>" + wifiConfig.dns1 + "</dns1>";
		}
		if (wifiConfig.dns2 != null) {
			param += "<dns2>" + wifiConfig.dns2 + "</dns2>";
		}
		if (wifiConfig.mac != null) {
			param += "<mac>" + wifiConfig.mac + "</mac>";
		}
		return param;
	}
	//生成请求包
	private String generateRequest(String cmd, String name, String auth, String sn, String param){
		Date date = new Date();
		// The seed is the current time in milliseconds, so two requests built in the same
		// millisecond carry the same tag.
		long seed = date.getTime();
		Random rand = new Random(seed);
		// The mask clears the sign bit, so the value before adding 1 lies between 0 and
		// 2147483647.
		int randInt = (rand.nextInt() & 0x7FFFFFFF) + 1;//防止randInt为负数

		String request = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ipcam><operation>";
		// A null auth (as in searchIPCam) still sends an empty auth element, unlike name and
		// params, which are omitted when null.
		if(auth != null)
			request += "<auth>" + auth + "</auth>";
		else
			request += "<auth></auth>";
		// gateway_ip and gateway_mac are always sent empty.
		request += "<client_version>" + clientVersion + "</client_version><client_ipaddr>" + getLocalIpAddress() + "</client_ipaddr>"
				+ "<client_mac>" + getLocalMacAddress() + "</client_mac>" + "<gateway_ip></gateway_ip>"
				+ "<gateway_mac></gateway_mac>" + "<tag>" + randInt + "</tag>" + "<cmd>" + cmd + "</cmd>";
		// name selects the object a cmd acts on, for example cmd "set" with name "admin info" or
		// "restart http".
		if(name != null)
			request += "<name>" + name + "</name>";
		request += "<direct>0</direct>";
		// sn carries the device number passed as devNo; the search request leaves it empty.
		if(sn != null)
			request += "<sn>" + sn + "</sn>";
		else
			request += "<sn></sn>";
		request += "<mac></mac>";
		// params is omitted when param is null, for example from setGeneralConfig with two empty
		// lists.
		if(param != null){
			request += "<params>" + param + "</params>";
		}
		// Example result for getTime: <?xml
		// ...?><ipcam><operation><auth>...</auth><client_version>1.0.0</client_version>...<cmd>get</cmd><name>time</name><direct>0</direct><sn>devNo</sn><mac></mac></operation></ipcam>.
		request += "</operation></ipcam>";
		return request;
	}
	//局域网调用方法
	private boolean localMethod(String devNo, String username, String password, String cmd, String name, String param, int timeout){
		// Stays -1 unless some reply carries a numeric result; only a final value of 0 makes the
		// method return true.
		int result = -1;
		// Cleared so that a get method cannot read a reply left over from an earlier call.
		xmlResult = null;
		DatagramSocket ds = null;
		try {
			String authStr = username + ":" + password;
			// Base64.DEFAULT ends the encoded text with a newline, which is therefore sent inside
			// the auth element.
			authStr = Base64.encodeToString(authStr.getBytes("UTF-8"), Base64.DEFAULT);
			String str = generateRequest(cmd, name, authStr, devNo, param);
			// getBytes() uses the platform default charset, which on Android is UTF-8.
			DatagramPacket dp = new DatagramPacket(str.getBytes(), str.getBytes().length, InetAddress.getByName(broadcastAddress), dstUdpPort);
			ds = new DatagramSocket();
			// timeout is in seconds; a timeout of 0 becomes setSoTimeout(0), which means receive
			// waits with no limit and the loop below would never end on its own.
			ds.setSoTimeout(timeout * 1000);
			ds.send(dp);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// ds is null only when the socket could not be created; if creation worked but send
		// failed, the method still waits below for the timeout.
		if (ds == null) {
			return false;
		}
		//接收应答直到超时
		while(true){
			try{
				byte[] recvBytes = new byte[udpRecvBufLen];
				DatagramPacket recvPacket = new DatagramPacket(recvBytes, recvBytes.length);
				ds.receive(recvPacket);
				int length = recvPacket.getLength();
				// Text ends at the first zero byte; since a new buffer is zero-filled, a 300-byte
				// reply with no zero inside stops at index 300, and only a reply that fills all
				// 2048 bytes keeps getLength.
				for(int i = 0; i < recvBytes.length; ++i){
					if(recvBytes[i] == 0){
						length = i;
						break;
					}
				}
				String responseStr = new String(recvBytes, 0, length);
				XmlParser xmlParser = new XmlParser();
				xmlParser.parse(responseStr);
				// xmlResult is set before the result is parsed, so a reply with a non-numeric
				// result still replaces xmlResult while result keeps its previous value.
				xmlResult = xmlParser;
				result = Integer.parseInt(xmlParser.getResult());
			}catch(SocketTimeoutException e){
				break;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}
		// Closed on every path that created a socket, after the loop ends.
		ds.close();
		return result == 0;
	}
	//搜索摄像机
	public void searchIPCam(int timeout){
		// devNoList holds the sn of every reply kept in attrList, so a camera answering more than
		// once is listed only once.
		List<String> devNoList = new ArrayList<String>();
		List<LocalAttribute> attrList = new ArrayList<LocalAttribute>();
		DatagramSocket ds = null;
		//构造请求包
		String str = generateRequest("search ipcam", null, null, null, null);
		try {
			//发送UDP广播
			DatagramPacket dp;
			dp = new DatagramPacket(str.getBytes(), str.getBytes().length, InetAddress.getByName(broadcastAddress), dstUdpPort);
			ds = new DatagramSocket();
			ds.setSoTimeout(timeout * 1000);
			ds.send(dp);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (ds == null) {
			// Socket creation failed, so no reply can be received and the search ends at once.
			localSettingInterface.onSearchCameraFinished(false, null);
			return;
		}
		while(true){
			try{
				//接收数据并解析
				byte[] recvBytes = new byte[udpRecvBufLen];
				DatagramPacket recvPacket = new DatagramPacket(recvBytes, recvBytes.length);
				ds.receive(recvPacket);
				int length = recvPacket.getLength();
				for(int i = 0; i < recvBytes.length; ++i){
					if(recvBytes[i] == 0){
						length = i;
						break;
					}
				}
				String responseStr = new String(recvBytes, 0, length);
				XmlParser xmlParser = new XmlParser();
				xmlParser.parse(responseStr);
				LocalAttribute la = xmlParser.getLocalAttribute();
				//将结果添加到保存列表中
				if(!devNoList.contains(la.sn)){
					devNoList.add(la.sn);
					attrList.add(la);
				}
			}catch(SocketTimeoutException e){
				break;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}
		ds.close();
		// An empty list is reported as failure with null rather than as success with an empty
		// list.
		if(attrList.size() == 0){
			localSettingInterface.onSearchCameraFinished(false, null);
		}
		else{
			localSettingInterface.onSearchCameraFinished(true, attrList);
		}
	}
	//搜索WIFI热点
	public void searchWifi(String devNo, String username, String password, int timeout){
		// devNo, username and password must all be non-empty; otherwise the callback reports
		// failure without any network traffic.
		if(devNo != null && devNo.length() != 0 && username != null && username.length() != 0 && password != null && password.length() != 0){
			List<WlanConfigInfo> wlanList = new ArrayList<WlanConfigInfo>();
			String str = null;
			try {
				String authStr = username + ":" + password;
				authStr = Base64.encodeToString(authStr.getBytes("UTF-8"), Base64.DEFAULT);
				str = generateRequest("wlan scan", null, authStr, devNo, null);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			DatagramPacket dp;
			DatagramSocket ds = null;
			try {
				dp = new DatagramPacket(str.getBytes(), str.getBytes().length, InetAddress.getByName(broadcastAddress), dstUdpPort);
				ds = new DatagramSocket();
				ds.setSoTimeout(timeout * 1000);
				ds.send(dp);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (ds == null) {
				localSettingInterface.onSearchWifiFinished(false, null);
				return;
			}
			while(true){
				try{
					byte[] recvBytes = new byte[udpRecvBufLen];
					DatagramPacket recvPacket = new DatagramPacket(recvBytes, recvBytes.length);
					ds.receive(recvPacket);
					int length = recvPacket.getLength();
					for(int i = 0; i < recvBytes.length; ++i){
						if(recvBytes[i] == 0){
							length = i;
							break;
						}
					}
					String responseStr = new String(recvBytes, 0, length);
					XmlParser xmlParser = new XmlParser();
					xmlParser.parse(responseStr);
					// Replies are collected while result is "0" and last is not "1"; the first
					// reply with last "1" or a non-zero result ends the loop and is not itself
					// added, and getWlanConfigInfo is read once more to store the entry.
					if(xmlParser.getResult().equals("0") && (xmlParser.getWlanConfigInfo().last == null || (!xmlParser.getWlanConfigInfo().last.equals("1")))){
						wlanList.add(xmlParser.getWlanConfigInfo());
					}
					else{
						break;
					}
				}catch(SocketTimeoutException e){
					break;
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				}
			}
			ds.close();
			// Success needs at least one accepted reply, so a scan whose first reply already ends
			// the loop reports failure.
			if(wlanList.size() > 0){
				localSettingInterface.onSearchWifiFinished(true, wlanList);
			}
			else{
				localSettingInterface.onSearchWifiFinished(false, null);
			}
		}
		else{
			localSettingInterface.onSearchWifiFinished(false, null);
		}
	}
	//认证管理员信息
	public void authenAdminInfo(String devNo, String username, String password, int timeout){
		if(devNo != null && devNo.length() != 0 && username != null && username.length() != 0 && password != null && password.length() != 0){
			// A successful authentication is just a reply with result 0 to cmd "auth admin";
			// nothing from the reply is kept.
			boolean bResult = localMethod(devNo, username, password, "auth admin", null, null, timeout);
			if(bResult){
				localSettingInterface.onAuthAdminInfoFinished(true);
			}
			else{
				localSettingInterface.onAuthAdminInfoFinished(false);
			}
		}
		else{
			localSettingInterface.onAuthAdminInfoFinished(false);
		}
	}
	//设置管理员信息
	public void setAdminInfo(String devNo, String oldUsername, String oldPassword, String newUsername, String newPassword, int timeout){
		if(devNo != null && devNo.length() != 0 && oldUsername != null && oldUsername.length() != 0 && oldPassword != null && oldPassword.length() != 0
			&& newUsername != null && newUsername.length() != 0 && newPassword != null && newPassword.length() != 0){
			// The request is authenticated with the old credentials, while the new name and
			// password travel escaped inside params.
			String param = "<security>0</security><adminname>" + SoapOperation.escapeXml(newUsername) + "</adminname><password>" + SoapOperation.escapeXml(newPassword) + "</password>";
			boolean bResult = localMethod(devNo, oldUsername, oldPassword, "set", "admin info", param, timeout);
			if(bResult){
				localSettingInterface.onSetAdminInfoFinished(true);
			}
			else{
				localSettingInterface.onSetAdminInfoFinished(false);
			}
		}
		else{
			localSettingInterface.onSetAdminInfoFinished(false);
		}
	}
	//获取参数
	public void getGeneralConfig(String devNo, String username, String password, List<String> configName, int timeout){
		String param = "";
		if(devNo != null && devNo.length() != 0 && username != null && username.length() != 0 
			&& password != null && password.length() != 0 && configName != null && configName.size() != 0){
			// Entries are numbered from 1; configName ["a","b"] gives <entry
			// ID="1">a</entry><entry ID="2">b</entry>, and names are not escaped.
			for(int i = 1; i < configName.size() + 1; ++i){
				param += "<entry ID=\"" + i + "\">" + configName.get(i - 1) + "</entry>";
			}
			boolean bResult = localMethod(devNo, username, password, "get", "config", param, timeout);
			if(!bResult){
				localSettingInterface.onGetGeneralConfigFinished(false, null);
			}
			else{
				// Values come from the last reply stored by localMethod; a reply without a value
				// list counts as failure even though result was 0.
				List<String> configValue = xmlResult.getValueList();
				if(configValue != null){
					localSettingInterface.onGetGeneralConfigFinished(true, configValue);
				}
				else{
					localSettingInterface.onGetGeneralConfigFinished(false, null);
				}
			}
		}
		else{
			localSettingInterface.onGetGeneralConfigFinished(false, null);
		}
	}
	//设置参数
	public void setGeneralConfig(String devNo, String username, String password, List<String> configName, List<String> configValue, int timeout){
		if(devNo != null && devNo.length() != 0 && username != null && username.length() != 0 
			&& password != null && password.length() != 0 && configName != null && configValue != null && configName.size() == configValue.size()){
			String param = null;
			for(int i = 1; i < configName.size() + 1; ++i){
				// param starts null and becomes "" on the first pass; names ["a"] with values
				// ["1"] give <entry ID="1">a</entry><value ID="1">1</value>, with only the value
				// escaped.
				param = (param == null ? "" : param) + "<entry ID=\"" + i + "\">" + configName.get(i - 1) + "</entry><value ID=\"" + i + "\">" + SoapOperation.escapeXml(configValue.get(i - 1)) + "</value>";
			}
			boolean bResult = localMethod(devNo, username, password, "set", "config", param, timeout);
			if(bResult){
				localSettingInterface.onSetGeneralConfigFinished(true);
			}
			else{
				localSettingInterface.onSetGeneralConfigFinished(false);
			}
		}
		else{
			localSettingInterface.onSetGeneralConfigFinished(false);
		}
	}
	//获取局域网配置
	public void getEthernetConfig(String devNo, String username, String password, int timeout){
		if(devNo != null && devNo.length() != 0 && username != null && username.length() != 0 && password != null && password.length() != 0){
			boolean bResult = localMethod(devNo, username, password, "get", "ethernet", null, timeout);
			if(bResult){
				// The ethernet reply is read with the same getWifiConfigInfo accessor as the wifi
				// reply.
				localSettingInterface.onGetEthernetConfigFinished(true, xmlResult.getWifiConfigInfo());
			}
			else{
				localSettingInterface.onGetEthernetConfigFinished(false, null);
			}
		}
		else{
			localSettingInterface.onGetEthernetConfigFinished(false, null);
		}
	}
	//设置局域网配置
	public void setEthernetConfig(String devNo, String username, String password, WifiConfigInfo wifiConfig, int timeout){
		if(devNo != null && devNo.length() != 0 && username != null && username.length() != 0 
				&& password != null && password.length() != 0 && wifiConfig != null){
			// Ethernet and wifi settings are built by the same generateWifiParam, so the
			// null-field rules match for both.
			String param = generateWifiParam(wifiConfig);
			boolean bResult = localMethod(devNo, username, password, "set", "ethernet", param, timeout);
			if(bResult){
				localSettingInterface.onSetEthernetConfigFinished(true);
			}
			else{
				localSettingInterface.onSetEthernetConfigFinished(false);
			}
		}
		else{
			localSettingInterface.onSetEthernetConfigFinished(false);
		}
	}
	//获取无线局域网配置
	public void getWifiConfig(String devNo, String username, String password, int timeout){
		if(devNo != null && devNo.length() != 0 && username != null && username.length() != 0 && password != null && password.length() != 0){
			boolean bResult = localMethod(devNo, username, password, "get", "wifi", null, timeout);
			if(bResult){
				localSettingInterface.onGetWifiConfigFinished(true, xmlResult.getWifiConfigInfo());
			}
			else{
				localSettingInterface.onGetWifiConfigFinished(false, null);
			}
		}
		else{
			localSettingInterface.onGetWifiConfigFinished(false, null);
		}
	}
	//设置无线局域网配置
	public void setWifiConfig(String devNo, String username, String password, WifiConfigInfo wifiConfig, int timeout){
		if(devNo != null && devNo.length() != 0 && username != null && username.length() != 0 
			&& password != null && password.length() != 0 && wifiConfig != null){
			// Only the fields set in wifiConfig are sent, as generateWifiParam skips null ones.
			String param = generateWifiParam(wifiConfig);
			boolean bResult = localMethod(devNo, username, password, "set", "wifi", param, timeout);
			if(bResult){
				localSettingInterface.onSetWifiConfigFinished(true);
			}
			else{
				localSettingInterface.onSetWifiConfigFinished(false);
			}
		}
		else{
			localSettingInterface.onSetWifiConfigFinished(false);
		}
	}
	//获取摄像机时间
	public void getTime(String devNo, String username, String password, int timeout){
		if(devNo != null && devNo.length() != 0 && username != null && username.length() != 0 && password != null && password.length() != 0){
			boolean bResult = localMethod(devNo, username, password, "get", "time", null, timeout);
			if(bResult){
				localSettingInterface.onGetTimeFinished(true, xmlResult.getTime());
			}
			else{
				localSettingInterface.onGetTimeFinished(false, null);
			}
		}
		else{
			localSettingInterface.onGetTimeFinished(false, null);
		}
	}
	//设置摄像机时间
	public void setTime(String devNo, String username, String password, String timeToSet, int timeout){
		if(devNo != null && devNo.length() != 0 && username != null && username.length() != 0 && password != null && password.length() != 0){
			// timeToSet is inserted without escaping, and a null value is sent as the text "null".
			String param = "<time>" + timeToSet + "</time>";
			boolean bResult = localMethod(devNo, username, password, "set", "time", param, timeout);
			if(bResult){
				localSettingInterface.onSetTimeFinished(true);
			}
			else{
				localSettingInterface.onSetTimeFinished(false);
			}
		}
		else{
			localSettingInterface.onSetTimeFinished(false);
		}
	}
	//恢复设置接口
	public void restoreConfig(String devNo, String username, String password, int timeout){
		if(devNo != null && devNo.length() != 0 && username != null && username.length() != 0 && password != null && password.length() != 0){
			// Restore, the restarts and the card format all send cmd "set" with a name and no
			// params, and pass only the boolean result on.
			boolean bResult = localMethod(devNo, username, password, "set", "restore config", null, timeout);
			if(bResult){
				localSettingInterface.onRestoreConfigFinished(true);
			}
			else{
				localSettingInterface.onRestoreConfigFinished(false);
			}
		}
		else{
			localSettingInterface.onRestoreConfigFinished(false);
		}
	}
	//重启系统接口
	public void restartSystem(String devNo, String username, String password, int timeout){
		if(devNo != null && devNo.length() != 0 && username != null && username.length() != 0 && password != null && password.length() != 0){
			// Same flow as restoreConfig with name "restart system".
			boolean bResult = localMethod(devNo, username, password, "set", "restart system", null, timeout);
			if(bResult){
				localSettingInterface.onRestartSystemFinished(true);
			}
			else{
				localSettingInterface.onRestartSystemFinished(false);
			}
		}
		else{
			localSettingInterface.onRestartSystemFinished(false);
		}
	}
	//重启HTTP服务接口
	public void restartHttp(String devNo, String username, String password, int timeout){
		if(devNo != null && devNo.length() != 0 && username != null && username.length() != 0 && password != null && password.length() != 0){
			// Same flow with name "restart http".
			boolean bResult = localMethod(devNo, username, password, "set", "restart http", null, timeout);
			if(bResult){
				localSettingInterface.onRestartHttpFinished(true);
			}
			else{
				localSettingInterface.onRestartHttpFinished(false);
			}
		}
		else{
			localSettingInterface.onRestartHttpFinished(false);
		}
	}
	//重启视频服务接口
	public void restartVideoService(String devNo, String username, String password, int timeout){
		if(devNo != null && devNo.length() != 0 && username != null && username.length() != 0 && password != null && password.length() != 0){
			// Same flow with name "restart video".
			boolean bResult = localMethod(devNo, username, password, "set", "restart video", null, timeout);
			if(bResult){
				localSettingInterface.onRestartVideoServiceFinished(true);
			}
			else{
				localSettingInterface.onRestartVideoServiceFinished(false);
			}
		}
		else{
			localSettingInterface.onRestartVideoServiceFinished(false);
		}
	}
	//重启快照接口
	public void restartSnapshot(String devNo, String username, String password, int timeout){
		if(devNo != null && devNo.length() != 0 && username != null && username.length() != 0 && password != null && password.length() != 0){
			// Same flow with name "restart snapshot".
			boolean bResult = localMethod(devNo, username, password, "set", "restart snapshot", null, timeout);
			if(bResult){
				localSettingInterface.onRestartSnapshotFinished(true);
			}
			else{
				localSettingInterface.onRestartSnapshotFinished(false);
			}
		}
		else{
			localSettingInterface.onRestartSnapshotFinished(false);
		}
	}
	//格式化TF卡接口
	public void formatMemoryCard(String devNo, String username, String password, int timeout){
		if(devNo != null && devNo.length() != 0 && username != null && username.length() != 0 && password != null && password.length() != 0){
			// Same flow with name "format memory card"; success means only that some reply carried
			// result 0 before the timeout.
			boolean bResult = localMethod(devNo, username, password, "set", "format memory card", null, timeout);
			if(bResult){
				localSettingInterface.onFormatMemoryCardFinished(true);
			}
			else{
				localSettingInterface.onFormatMemoryCardFinished(false);
			}
		}
		else{
			localSettingInterface.onFormatMemoryCardFinished(false);
		}
	}
}
