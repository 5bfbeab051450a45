/*
 * Wraps the SOAP account and device service as synchronous calls that report their outcome through
 * a CamConnectionInterface callback instead of return values or exceptions. Each method checks its
 * inputs, sends a request through one SoapOperation, parses the XML reply, and calls exactly one
 * success or fail callback. Failure codes follow a shared pattern: 1 for empty input, 10 for not
 * logged in, 2 and 3 for transport errors, 4, 5 or 6 for parse errors, and -1 when the server's
 * error code is not "0". login must run first on the same instance: it sets the session id and the
 * parser that later calls rely on, and it publishes state into GlobalConfig.
 */
package ipc.sdk.connection;

import ipc.sdk.sip.XmlParser;
import ipc.sdk.soap.SoapException;
import ipc.sdk.soap.SoapOperation;
import ipc.sdk.soap.SoapParseException;
import ipc.sdk.soap.SoapParser;
import ipc.sdk.soap.SoapRegisterParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.SAXException;

public class CamConnection {
	private CamConnectionInterface camConnectionInterface;
	private SoapOperation soapOperation;

	/**
	 * Created by login and reused by refreshNetworkDeviceList, which therefore needs an earlier
	 * successful login on this same instance.
	 */
	private SoapParser soapParser;
	private String[] deviceNameArray;
	private String[] deviceNumberArray;
	private String[] devicePlatformArray;
	private String[] deviceFirmwareArray;

	public CamConnection() {
		// A single SoapOperation is kept for the object's lifetime, so the auth info and session
		// id set on it carry over between calls.
		soapOperation = new SoapOperation(globalconfig.GlobalConfig.soapUrl);
	}

	public void setCamConnectionInterface(CamConnectionInterface camConnectionInterface) {
		this.camConnectionInterface = camConnectionInterface;
	}
	
	public String[] getDeviceNames() {
		return this.deviceNameArray;
	}
	
	public String[] getDeviceNumbers() {
		return this.deviceNumberArray;
	}
	
	/**
	 * setCamConnectionInterface must be called first, since every path, including input
	 * validation, reports through the callback. On success the device arrays are rebuilt from the
	 * reply and copied into GlobalConfig before onLoginSuccess is called.
	 */
	public void login(String username, String password, int timeout) {

		// input parameter verification
		if ((username == null) || (username.length() == 0) ||
				(password == null) || (password.length() == 0)) {
			camConnectionInterface.onLoginFail(1);
			return;
		}

		soapOperation.setAuthInfo(username, password);

		String resultString;

		try {
			resultString = soapOperation.login(timeout);

			// A new parser per login, so a failed login leaves soapParser holding the new, partly
			// used parser rather than the previous one.
			soapParser = new SoapParser();
			soapParser.parse(resultString);
		} catch (ClientProtocolException e) {
			camConnectionInterface.onLoginFail(2);
			return;
		} catch (IOException e) {
			camConnectionInterface.onLoginFail(3);
			return;
		} catch (InterruptedException e) {
			camConnectionInterface.onLoginFail(5);
			return;
		} catch (SAXException e) {
			camConnectionInterface.onLoginFail(5);
			return;
		} catch (ParserConfigurationException e) {
			camConnectionInterface.onLoginFail(4);
			return;
		} catch (SoapException e) {  
			camConnectionInterface.onLoginFail(4);
			return;
		}

		// Later requests on this SoapOperation use the session id from the login reply.
		soapOperation.setSessionId(soapParser.getSessionId());

		int nCamera = soapParser.getDeviceAmount();

		// Arrays are sized from the parsed device count; a count of 0 gives empty arrays, not
		// null.
		this.deviceNameArray = new String[nCamera];
		this.deviceNumberArray = new String[nCamera]; 
		this.devicePlatformArray = new String[nCamera];
		this.deviceFirmwareArray = new String[nCamera];

		for (int i = 0; i < nCamera; i++) {
			this.deviceNameArray[i] = soapParser.getDeviceName(i);
			this.deviceNumberArray[i] = soapParser.getDeviceNumber(i);
			this.devicePlatformArray[i] = soapParser.getDevicePlatform(i);
			this.deviceFirmwareArray[i] = soapParser.getDeviceFirmwareVersion(i); 
		}

		// The flag, the credentials and the parser are published only after parsing succeeded, so
		// a failed login never marks the user as logged in.
		globalconfig.GlobalConfig.bUserLoggedIn = true;
		globalconfig.GlobalConfig.username = username;
		globalconfig.GlobalConfig.password = password;

		globalconfig.GlobalConfig.soapParser = this.soapParser;
		globalconfig.GlobalConfig.deviceNameArray = this.deviceNameArray;
		globalconfig.GlobalConfig.deviceNumberArray = this.deviceNumberArray;

		camConnectionInterface.onLoginSuccess();	
	}

	public void logout(int timeout) {
		if (globalconfig.GlobalConfig.bUserLoggedIn == false) {
			camConnectionInterface.onLogoutFail(10);
			return;
		}

		// The flag is cleared before the request, so even when the logout call fails with code 2
		// or 3 the app already counts as logged out.
		globalconfig.GlobalConfig.bUserLoggedIn = false;
		try {
			soapOperation.logout(timeout);
		} catch (ClientProtocolException e) {
			camConnectionInterface.onLogoutFail(2);
			return;
		} catch (IOException e) {
			camConnectionInterface.onLogoutFail(3);
			return;
		}

		camConnectionInterface.onLogoutSuccess();
	}

	/**
	 * Returns true only when the reply's error code is exactly the string "0"; a missing code
	 * (null) or any other value gives false, which callers report as -1.
	 */
	private boolean parseResult(String result) throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, SoapParseException {
		SoapRegisterParser parser = new SoapRegisterParser();
		parser.parse(result);

		String resultString = parser.getErrorCode();
		if ((resultString == null) || (!resultString.equals("0")))
			return false;

		return true;
	}
	
	/**
	 * Needs no login; all five fields must be non-empty, otherwise code 1 is reported before any
	 * network traffic.
	 */
	public void registerDevice(String devNo, String verNo, String userName, String password, String email, int timeout) {
		if ((devNo == null) || (devNo.length() == 0) ||
				(verNo == null) || (verNo.length() == 0) ||
				(userName == null) || (userName.length() == 0) ||
				(password == null) || (password.length() == 0) ||
				(email == null) || (email.length() == 0)) {
			camConnectionInterface.onRegisterDeviceFail(1);
			return;
		}

		// The device number and verification code become the request credentials here, replacing
		// any user credentials set by login on this SoapOperation.
		soapOperation.setAuthInfoPlain(devNo, verNo);

		try {
			String resultStr = soapOperation.registerCamera(userName, password, email, timeout);

			boolean result = parseResult(resultStr);
			if (!result) {
				camConnectionInterface.onRegisterDeviceFail(-1); 
				return; 
			}
		} catch (ClientProtocolException e) {
			camConnectionInterface.onRegisterDeviceFail(2);
			return;
		} catch (IOException e) {
			camConnectionInterface.onRegisterDeviceFail(3);
			return;
		} catch (SAXException e) {
			camConnectionInterface.onRegisterDeviceFail(6);
			return;
		} catch (ParserConfigurationException e) {
			camConnectionInterface.onRegisterDeviceFail(4);
			return;
		} catch (SoapParseException e) {
			camConnectionInterface.onRegisterDeviceFail(4);
			return;
		}
		camConnectionInterface.onRegisterDeviceSuccess();
	}

	/**
	 * Works without a login, since it is meant for users who cannot sign in.
	 */
	public void claimPassword(String username, int timeout) {
		if ((username == null) || (username.length() == 0)) {
			camConnectionInterface.onClaimPasswordFail(1);
			return;
		}

		try {
			String resultString = soapOperation.fetchPassword(username, timeout);

			boolean result = parseResult(resultString);
			if (!result) {
				camConnectionInterface.onClaimPasswordFail(-1);
				return;
			}
		} catch (ClientProtocolException e) {
			camConnectionInterface.onClaimPasswordFail(2);
			return;
		} catch (IOException e) {
			camConnectionInterface.onClaimPasswordFail(3);
			return;
		} catch (SAXException e) {
			camConnectionInterface.onClaimPasswordFail(5);
			return;
		} catch (ParserConfigurationException e) {
			camConnectionInterface.onClaimPasswordFail(4);
			return;
		} catch (SoapParseException e) {
			camConnectionInterface.onClaimPasswordFail(4);
			return;
		}

		camConnectionInterface.onClaimPasswordSuccess();
	}

	/**
	 * Needs a logged-in state and a non-empty serial and verify number. A parseable reply with a
	 * non-"0" error code is reported as -1.
	 */
	public void addCamera(String serialNo, String verifyNo, int timeout) {
		if (globalconfig.GlobalConfig.bUserLoggedIn == false) {
			camConnectionInterface.onAddDeviceFail(10); 
			return;
		}

		if ((serialNo == null) || (serialNo.length() == 0) ||
				(verifyNo == null) || (verifyNo.length() == 0)) {
			camConnectionInterface.onAddDeviceFail(1);
			return;
		}

		try {
			String resultStr = soapOperation.addDevice(serialNo, verifyNo, timeout);
			boolean result = parseResult(resultStr);
			if (!result) {
				camConnectionInterface.onAddDeviceFail(-1);
				return;
			}
		} catch (ClientProtocolException e) {
			camConnectionInterface.onAddDeviceFail(2);
			return;
		} catch (IOException e) {
			camConnectionInterface.onAddDeviceFail(3);
			return;
		} catch (ParserConfigurationException e) {
			camConnectionInterface.onAddDeviceFail(4);
			return;
		} catch (SAXException e) {
			camConnectionInterface.onAddDeviceFail(6);
			return;
		} catch (SoapParseException e) {
			camConnectionInterface.onAddDeviceFail(4);
			return;
		}
		camConnectionInterface.onAddDeviceSuccess();
	}

	/**
	 * Checks are ordered login first, then input, so an empty serial while logged out reports 10,
	 * not 1.
	 */
	public void removeCamera(String serialNo, int timeout) {
		if (globalconfig.GlobalConfig.bUserLoggedIn == false) {
			camConnectionInterface.onRemoveDeviceFail(10); 
			return;
		}

		if ((serialNo == null) || (serialNo.length() == 0)) {
			camConnectionInterface.onRemoveDeviceFail(1);
			return;
		}

		try {
			String resultStr = soapOperation.removeDevice(serialNo, timeout);
			boolean result = parseResult(resultStr);
			if (!result) {
				camConnectionInterface.onRemoveDeviceFail(-1);
				return;
			}
		} catch (ClientProtocolException e) {
			camConnectionInterface.onRemoveDeviceFail(2);
			return;
		} catch (IOException e) {
			camConnectionInterface.onRemoveDeviceFail(3);
			return;
		} catch (ParserConfigurationException e) {
			camConnectionInterface.onRemoveDeviceFail(4);
			return;
		} catch (SAXException e) {
			camConnectionInterface.onRemoveDeviceFail(6);
			return;
		} catch (SoapParseException e) {
			camConnectionInterface.onRemoveDeviceFail(4);
			return;
		}
		camConnectionInterface.onRemoveDeviceSuccess();
	}

	/**
	 * Re-parses into the parser created by login and rebuilds only the name and number arrays; the
	 * platform and firmware arrays keep their values from login.
	 */
	public void refreshNetworkDeviceList(int timeout) {
		if (globalconfig.GlobalConfig.bUserLoggedIn == false) {
			camConnectionInterface.onRefreshDeviceListFail(10); 
			return;
		}

		try {
			String resultString = soapOperation.refresh(timeout);
			// A SAXException here maps to -1 rather than a parse code, unlike in login.
			soapParser.parse(resultString);
		} catch (ClientProtocolException e) {
			camConnectionInterface.onRefreshDeviceListFail(2);
			return;
		} catch (IOException e) {
			camConnectionInterface.onRefreshDeviceListFail(3);
			return;
		} catch (SAXException e) {
			camConnectionInterface.onRefreshDeviceListFail(-1);
			return;
		} catch (ParserConfigurationException e) {
			camConnectionInterface.onRefreshDeviceListFail(4);
			return;
		} catch (SoapException e) {
			camConnectionInterface.onRefreshDeviceListFail(4);
			return;
		}

		// Rebuild the device name and number lists from the refreshed response
		int nCamera = soapParser.getDeviceAmount();

		this.deviceNameArray = new String[nCamera];
		this.deviceNumberArray = new String[nCamera]; 

		for (int i = 0; i < nCamera; i++) {
			this.deviceNameArray[i] = soapParser.getDeviceName(i);
			this.deviceNumberArray[i] = soapParser.getDeviceNumber(i);
		}

		globalconfig.GlobalConfig.soapParser = this.soapParser;
		globalconfig.GlobalConfig.deviceNameArray = this.deviceNameArray;
		globalconfig.GlobalConfig.deviceNumberArray = this.deviceNumberArray;

		camConnectionInterface.onRefreshDeviceListSuccess();	
	}

	/**
	 * Requires a logged-in state and all three fields non-empty; the server's verdict on the old
	 * password arrives as a non-"0" error code, reported as -1.
	 */
	public void modifyLoginInfo(String oldPassword, String newPassword, String newEmail, int timeout) {
		if (globalconfig.GlobalConfig.bUserLoggedIn == false) {
			camConnectionInterface.onModifyLoginInfoFail(10); 
			return;
		}

		if ((oldPassword == null) || (oldPassword.length() == 0) ||
				(newPassword == null) || (newPassword.length() == 0) ||
				(newEmail == null) || (newEmail.length() == 0)) {
			camConnectionInterface.onModifyLoginInfoFail(1); 
			return;
		}

		try {
			String resultStr = soapOperation.modifyUserInfo(oldPassword, newPassword, newEmail, timeout);
			boolean result = parseResult(resultStr);
			if (!result) {
				camConnectionInterface.onModifyLoginInfoFail(-1);
				return;
			}
		} catch (ClientProtocolException e) {
			camConnectionInterface.onModifyLoginInfoFail(2); 
			return;
		} catch (IOException e) {
			camConnectionInterface.onModifyLoginInfoFail(3); 
			return;
		} catch (ParserConfigurationException e) {
			camConnectionInterface.onModifyLoginInfoFail(4); 
			return;
		} catch (SAXException e) {
			camConnectionInterface.onModifyLoginInfoFail(-1);
			return;
		} catch (SoapParseException e) {
			camConnectionInterface.onModifyLoginInfoFail(4); 
			return;
		} 
		// if not return, then it is success
		camConnectionInterface.onModifyLoginInfoSuccess();
	}
	/**
	 * No login check, because the device number and verification code identify the account here.
	 */
	public void resetLoginInfo(String devNo, String verNo,  String password, String email, int timeout) {
		if (devNo == null || devNo.length() == 0 || verNo == null || verNo.length() == 0 ||
			password == null || password.length() == 0 || email == null || email.length() == 0) {
			camConnectionInterface.onResetLoginInfoFail(1);
			return;
		}
		
		try {
			String resultStr = soapOperation.resetUserInfo(devNo, verNo, password, email, timeout);
			boolean result = parseResult(resultStr);
			if (!result) {
				camConnectionInterface.onResetLoginInfoFail(-1);
				return;
			}
			// Obtain user name
			String username = null;
			// The user name is cut straight from the raw reply text: with
			// "x<UserName>bob</UserName>", chStart is 1 and the ten characters of the opening tag
			// are skipped, so substring(11, 14) gives "bob". When the tag is not found, username
			// stays null and is still passed to the success callback.
			int chStart = resultStr.indexOf("<UserName>");
			if (chStart > 0) {
				int chEnd = resultStr.indexOf("</UserName>");
				username = resultStr.substring(chStart + 10, chEnd);
			}

			camConnectionInterface.onResetLoginInfoSuccess(username);
		} catch (ClientProtocolException e) {
			camConnectionInterface.onResetLoginInfoFail(2); 
			return;
		} catch (IOException e) {
			camConnectionInterface.onResetLoginInfoFail(3); 
			return;
		} catch (ParserConfigurationException e) {
			camConnectionInterface.onResetLoginInfoFail(4); 
			return;
		} catch (SAXException e) {
			camConnectionInterface.onResetLoginInfoFail(-1);
			return;
		} catch (SoapParseException e) {
			camConnectionInterface.onResetLoginInfoFail(4); 
			return;
		}
	}
	
	/**
	 * Parses the reply with XmlParser instead of parseResult, so no server error code is checked,
	 * and devNo is not validated before sending.
	 */
	public void queryDeviceInfo(String devNo, int timeout) {
		if (globalconfig.GlobalConfig.bUserLoggedIn == false) {
			camConnectionInterface.onQueryDeviceInfoFail(10); 
			return;
		}

		try {
			String resultStr = soapOperation.getTerminalInfo(devNo, timeout);

			XmlParser xmlParser = new XmlParser();
			xmlParser.parse(resultStr); 
			DeviceInfo deviceInfo = xmlParser.getDeviceInfo(); 

			camConnectionInterface.onQueryDeviceInfoSuccess(deviceInfo);  
		} catch (ClientProtocolException e) {
			camConnectionInterface.onQueryDeviceInfoFail(2);
		} catch (IOException e) {
			camConnectionInterface.onQueryDeviceInfoFail(3);
		} catch (ParserConfigurationException e) {
			camConnectionInterface.onQueryDeviceInfoFail(4);
		} catch (SAXException e) {
			camConnectionInterface.onQueryDeviceInfoFail(-1);
		}
	}
	
	/**
	 * Like queryDeviceInfo, it checks only the login flag, not the arguments; the outcome comes
	 * from parseResult's error code.
	 */
	public void configDeviceInfo(String devNo, String deviceName, int timeout) {
		if (globalconfig.GlobalConfig.bUserLoggedIn == false) {
			camConnectionInterface.onConfigureDeviceInfoFail(10);
			return;
		} 

		try {
			String resultStr = soapOperation.setTerminalInfo(devNo,deviceName, timeout);
			boolean result = parseResult(resultStr);
			if (!result) {
				camConnectionInterface.onConfigureDeviceInfoFail(-1);
				return;
			}
		} catch (ClientProtocolException e) {
			camConnectionInterface.onConfigureDeviceInfoFail(2); 
			return;
		} catch (IOException e) {
			camConnectionInterface.onConfigureDeviceInfoFail(3); 
			return;
		} catch (ParserConfigurationException e) {
			camConnectionInterface.onConfigureDeviceInfoFail(4); 
			return;
		} catch (SAXException e) {
			camConnectionInterface.onConfigureDeviceInfoFail(-1);
			return;
		} catch (SoapParseException e) {
			camConnectionInterface.onConfigureDeviceInfoFail(4); 
			return;
		}
		camConnectionInterface.onConfigureDeviceInfoSuccess();
	}
}
