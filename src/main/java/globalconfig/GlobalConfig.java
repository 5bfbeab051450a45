/*
 * Holds process-wide static state shared across the app: the SOAP endpoint, the login flag, the
 * logged-in credentials, the last parsed device lists, and key names for QR and form data.
 * CamConnection writes the login flag and device fields, and its operations read the flag.
 */
package globalconfig;

import ipc.sdk.soap.SoapParser;

public class GlobalConfig {
	/**
	 * Read once when the class loads; the ramili.soapUrl system property overrides the built-in
	 * default endpoint.
	 */
	public static final String soapUrl = System.getProperty("ramili.soapUrl", "http://soap.example/ipcam/soapservice");
	/**
	 * Set true by CamConnection.login and cleared by logout; most CamConnection operations refuse
	 * to run with error code 10 while it is false.
	 */
	public static boolean bUserLoggedIn = false;
	public static boolean bDeviceSelected = false;

	public final static int kSuccessCode = 0;
	public final static int kFailCode = 1;

	public final static String universalOEMID = "0";
	public static String clientOEMID = "0";
	public final static String kUsername = "USERNAME";
	public final static String kPassword = "PASSWORD";
	public final static String kEmail = "EMAIL";
	public final static String kVerCode = "verificationcode";
	public final static String kEquipNo = "devicenumber";
	public final static String kOemid = "oemid";
	public final static String kVersion = "version";
	public final static String kBarcodeString = "BARCODE";
	public final static int kMaxQrVersion = 2;
	public static final int kRequestCodeScanQR = 2;
	
	// Keys used by the newer QR code format
	public final static String kVerCodeNew = "v"; // Verification code
	public final static String kEquipNoNew = "d"; // Device ID
	public final static String kOemidNew = "o"; // OEM ID 

	public static SoapParser soapParser;

	/**
	 * Replaced wholesale on every successful login or refresh, so a reference held earlier keeps
	 * the old list.
	 */
	public static String[] deviceNameArray;
	public static String[] deviceNumberArray;
	public static String[] devicePlatformArray;
	public static String username;
	public static String password;
}
