/*
 * Builds SOAP envelopes for a user and device account service by string concatenation, posts each
 * one over HTTP with Apache HttpClient, and returns the raw reply body as one string. An instance
 * holds the base URL, two credential providers and a session id. setAuthInfo must run before
 * login, logout, addDevice, removeDevice and refresh, which authenticate with the MD5-hashed
 * password. setAuthInfoPlain must run before the remaining requests, which authenticate with the
 * password as given. Each request method follows the same steps: convert the timeout, build a
 * random token, assemble the XML, configure a fresh client, post, and read the reply.
 */
package ipc.sdk.soap;

import globalconfig.GlobalConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Setter state is read only when a request is built, so changing credentials or the session id
 * affects later calls and never one already running.
 */
public class SoapOperation {
	/**
	 * Fallback in milliseconds, used when the caller's timeout, which is given in seconds,
	 * converts to zero or less.
	 */
	private static final int DEFAULT_TIMEOUT = 10000;
	private String passwordString;
	/**
	 * Lower-case hex MD5 of the password, 32 characters, set by setAuthInfo and used as the
	 * password inside credsProvider.
	 */
	private String passwordMD5;
	private String userNameString;
	/**
	 * Credentials carrying the MD5-hashed password; stays null until setAuthInfo gets past its
	 * hashing step.
	 */
	private CredentialsProvider credsProvider = null;
	/**
	 * Credentials carrying the password exactly as given; stays null until setAuthInfoPlain runs.
	 */
	private CredentialsProvider credsProviderPlain = null;
    /**
     * Base endpoint. login and registerCamera post to it unchanged; the other requests post to a
     * copy with every "soapservice" replaced by "ssservice".
     */
    private String requestUrl;
    /**
     * Inserted into SessionID elements without escaping; if it was never set, string concatenation
     * writes the text null.
     */
    private String sessionId;
	public SoapOperation(String requestUrl){
		this.requestUrl = requestUrl;
	}
	
	/**
	 * Stores the name and password, then derives the hex MD5 of the password and wraps the name
	 * and digest in a new credsProvider.
	 */
	public void setAuthInfo(String userName, String password){
		userNameString = userName;
		passwordString = password;
		// Reset so that a second call starts a fresh digest instead of appending to the previous
		// one.
		passwordMD5 = "";
		byte[] bytesOfMsg = null;
		try {
			// Hashes the UTF-8 bytes so the digest does not depend on the platform charset. A null
			// password throws NullPointerException here, after the three fields above are already
			// assigned.
			bytesOfMsg = password.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] thedigest = md.digest(bytesOfMsg);
			for (int i = 0; i < thedigest.length; i++){
				// Masking gives 0..255, and %02x pads to two digits. For example, byte -1 becomes
				// 255 and prints ff, and byte 10 prints 0a, so 16 bytes always give 32 characters.
				passwordMD5 += String.format("%02x", thedigest[i] & 0xFF);
			}
			// The provider is created only after hashing completes. If either exception below is
			// raised, it is swallowed, and credsProvider keeps its previous value, which may be
			// null.
			credsProvider = new BasicCredentialsProvider();
			// AuthScope(null, -1) matches any host and any port, so these credentials answer a
			// challenge from whatever server the URL points to.
			credsProvider.setCredentials(new AuthScope(null, -1),  
					new UsernamePasswordCredentials(userName, passwordMD5));
		} catch (UnsupportedEncodingException e) {

		} catch (NoSuchAlgorithmException e) {
		}
	}
	
	/**
	 * Replaces any earlier plain provider. It does no hashing and stores nothing apart from the
	 * provider.
	 */
	public void setAuthInfoPlain(String userName, String password){
		credsProviderPlain = new BasicCredentialsProvider();
		credsProviderPlain.setCredentials(new AuthScope(null, -1),  
				new UsernamePasswordCredentials(userName, password));		
	}
	
	public void setSessionId(String sessionId){
		this.sessionId = sessionId;
	}

	// Escapes XML special characters in values placed into the request body
	public static String escapeXml(String value){
		// Replaces & first so the ampersands in the entities added afterwards are not escaped
		// again. For example, a<b&c becomes a&lt;b&amp;c. String.valueOf turns null into the text
		// null rather than throwing.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Sends a UserLogin transaction with no session id, authenticating with the hashed credentials
	 * from setAuthInfo. Returns the reply text for the caller to interpret.
	 */
	@SuppressWarnings("deprecation")
	public String login(int timeout) throws ClientProtocolException, IOException, InterruptedException{
		// Converts seconds to milliseconds. For example, 5 gives 5000, while 0 or -3 give the
		// 10000 default. The product is int arithmetic, so 3,000,000 wraps to -1,294,967,296 and
		// also falls back to the default.
		if (timeout * 1000 <= 0){
			timeout = DEFAULT_TIMEOUT;
		} else {
			timeout *= 1000;
		}
		// Random hex token for the request
		Date date= new Date();
		// Seeded from the current time in milliseconds, so two requests built in the same
		// millisecond get identical tokens.
		long seed = date.getTime();
		Random rand = new Random(seed);
		// The token's length varies: each of the 17 values is 0..255 and toHexString does not pad,
		// so 10 adds "a" while 171 adds "ab", giving 17 to 34 characters.
		String randString = "";
		for (int i =0; i < 17; i++){
			randString += Integer.toHexString(rand.nextInt() & 0xFF);
		}

		// The login body carries the transaction name, token and OEMID from GlobalConfig but no
		// SessionID. The OEMID is inserted without escaping.
		String xmlString =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""+ 
			                   " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""+
					           " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
					           " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""+
			                   " xmlns:ns1=\"http://www.camservice.example/UserService/\">\n"+
			"<SOAP-ENV:Body><ns1:UserOperation><WSRequest><Version>1.0.0</Version>"+
			"<CharSet>GBK</CharSet><TransactionName>UserLogin</TransactionName>" +
			"<Random>"+randString+"</Random>"+
			"<SoapConfigData></SoapConfigData>" +
			"<OEMID>"+GlobalConfig.clientOEMID +"</OEMID>" +
			"</WSRequest>"+
			"</ns1:UserOperation>"+
			"</SOAP-ENV:Body>"+
			"</SOAP-ENV:Envelope>";
		// A new client per call, so no connection or cookie state carries over between requests.
		DefaultHttpClient soapClient = new DefaultHttpClient();
		// The hashed-password provider; if setAuthInfo was never called or failed, this passes
		// null.
		soapClient.setCredentialsProvider(credsProvider);
		// The connect and read timeouts share the converted millisecond value and are passed as
		// Integer objects under the classic parameter names.
		soapClient.getParams().setParameter(
				"http.connection.timeout", timeout); 
		soapClient.getParams().setParameter(
				"http.socket.timeout", timeout); 
		// With expect-continue off, the body is sent immediately with the headers instead of
		// waiting for a 100 Continue reply.
		soapClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		HttpPost postOp = new HttpPost(this.requestUrl);
		// The Host header is fixed and does not follow the host in requestUrl.
		postOp.addHeader("HOST","www.camservice.example");
		postOp.addHeader("user-Agent","fSOAP/1.0");
		postOp.addHeader("Content-Type","text/xml; charset=utf-8");
		// Asks the server to close the connection after replying.
		postOp.addHeader("Connection","Close");
		postOp.addHeader("SOAPAction","http://www.camservice.example/Userservice/useroperation");
		// Encodes the body as UTF-8 to match the Content-Type header. The CharSet element inside
		// the XML is a fixed field and is not used for encoding.
		StringEntity body = new StringEntity(xmlString, "UTF-8");
		postOp.setEntity(body);
		// Connection failures and timeouts surface as IOException or ClientProtocolException from
		// here; the HTTP status is never checked, so error replies are returned like any other
		// body.
		HttpResponse response = soapClient.execute(postOp);
		HttpEntity responseEntity = response.getEntity();
		InputStream stream = responseEntity.getContent();

		String responseString = "";
		String line = "";
		// Decodes the reply as UTF-8 whatever charset the server declares.
		BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		// readLine strips line terminators, so a reply of "<a>\n<b>" comes back as "<a><b>". An
		// empty body yields an empty string.
		line = br.readLine();
		while (line != null){
			responseString += line;
			line = br.readLine();
		}
		// Closing the reader and shutting down the connection manager releases the socket this
		// client opened.
		br.close();
		soapClient.getConnectionManager().shutdown();
		return new String(responseString);
	}
	
	/**
	 * Sends UserLogout with the stored session id to the "ssservice" form of the URL, using the
	 * hashed credentials.
	 */
	@SuppressWarnings("deprecation")
	public String logout(int timeout) throws ClientProtocolException, IOException{
		// Same seconds-to-milliseconds conversion and 10000 ms fallback as in login.
		if (timeout * 1000 <= 0){
			timeout = DEFAULT_TIMEOUT;
		} else {
			timeout *= 1000;
		}
		// Random hex token for the request
		Date date= new Date();
		long seed = date.getTime();
		Random rand = new Random(seed);
		String randString = "";
		for (int i =0; i < 17; i++){
			randString += Integer.toHexString(rand.nextInt() & 0xFF);
		}

		// The only difference from the login body is the SessionID element, taken from the last
		// setSessionId call.
		String xmlString =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""+ 
			                   " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""+
					           " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
					           " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""+
			                   " xmlns:ns1=\"http://www.camservice.example/UserService/\">\n"+
			"<SOAP-ENV:Body><ns1:UserOperation><WSRequest><Version>1.0.0</Version>"+
			"<CharSet>GBK</CharSet><TransactionName>UserLogout</TransactionName>" +
			"<Random>"+randString+"</Random>"+
			"<SoapConfigData></SoapConfigData>" +
			"<SessionID>"+sessionId+"</SessionID>" +
			"<OEMID>"+GlobalConfig.clientOEMID +"</OEMID>" +
			"</WSRequest>"+
			"</ns1:UserOperation>"+
			"</SOAP-ENV:Body>"+
			"</SOAP-ENV:Envelope>";
		DefaultHttpClient soapClient = new DefaultHttpClient();
		soapClient.setCredentialsProvider(credsProvider);
		soapClient.getParams().setParameter(
				"http.connection.timeout", timeout); 
		soapClient.getParams().setParameter(
				"http.socket.timeout", timeout); 
		soapClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		// String.replace changes every occurrence. A path segment /soapservice/ becomes
		// /ssservice/, and a URL without that text is used as is.
		String logoutUrl = this.requestUrl.replace("soapservice", "ssservice");
		HttpPost postOp = new HttpPost(logoutUrl);
		postOp.addHeader("HOST","www.camservice.example");
		postOp.addHeader("user-Agent","fSOAP/1.0");
		postOp.addHeader("Content-Type","text/xml; charset=utf-8");
		postOp.addHeader("Connection","Close");
		postOp.addHeader("SOAPAction","http://www.camservice.example/Userservice/useroperation");
		StringEntity body = new StringEntity(xmlString, "UTF-8");
		postOp.setEntity(body);
		// The reply is read fully below; the stream is then left to the client.
		HttpResponse response = soapClient.execute(postOp);
		HttpEntity responseEntity = response.getEntity();
		InputStream stream = responseEntity.getContent();

		String responseString = "";
		String line = "";
		BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		line = br.readLine();
		while (line != null){
			responseString += line;
			line = br.readLine();
		}
		return new String(responseString);
	}	

	/**
	 * Add a new device to the user account
	 * @param equipNo  String  Device serial number
	 * @param verCode String   Device authentication code
	 * @param timeout  int     Timeout of Http operation
	 * @return 
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	@SuppressWarnings("deprecation")
	public String addDevice(String equipNo, String verCode, int timeout) throws ClientProtocolException, IOException{
		// Links a device to the account. The device code is sent as its MD5 hex digest, and the
		// serial number is sent escaped. Uses the hashed credentials and the stored session id.
		if (timeout * 1000 <= 0){
			timeout = DEFAULT_TIMEOUT;
		} else {
			timeout *= 1000;
		}
		// Random hex token for the request
		Date date= new Date();
		long seed = date.getTime();
		Random rand = new Random(seed);
		String randString = "";
		for (int i =0; i < 17; i++){
			randString += Integer.toHexString(rand.nextInt() & 0xFF);
		}
		// Hashed exactly as in setAuthInfo: UTF-8 bytes, two lower-case hex digits per byte. A
		// null verCode throws NullPointerException.
		String verCodeMd5 = "";
		byte[] bytesOfMsg = null;
		try {
			bytesOfMsg = verCode.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] thedigest = md.digest(bytesOfMsg);
			for (int i = 0; i < thedigest.length; i++){
				verCodeMd5 += String.format("%02x", thedigest[i] & 0xFF);
			}
		} catch (UnsupportedEncodingException e1) {
			// Either exception only prints a stack trace, and the request is still sent with
			// whatever digest text was built, possibly empty.
			e1.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// The device code goes in EquipAuthenticationCode as a 32-character digest and never as
		// the raw code.
		String xmlString =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""+ 
			                   " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""+
					           " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
					           " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""+
			                   " xmlns:ns1=\"http://www.camservice.example/UserService/\">"+
			"<SOAP-ENV:Body><ns1:UserOperation><WSRequest><Version>1.0.0</Version>"+
			"<CharSet>GBK</CharSet><TransactionName>AddDevice</TransactionName>" +
			"<Random>"+randString+"</Random>"+
			"<SoapConfigData></SoapConfigData>" +
			"<SessionID>"+sessionId+"</SessionID>" +
			"<EquipNo>"+escapeXml(equipNo)+"</EquipNo>" +
			"<EquipAuthenticationCode>"+verCodeMd5+"</EquipAuthenticationCode>" +
			"<OEMID>"+GlobalConfig.clientOEMID +"</OEMID>" +
			"</WSRequest>"+
			"</ns1:UserOperation>"+
			"</SOAP-ENV:Body>"+
			"</SOAP-ENV:Envelope>";
		DefaultHttpClient soapClient = new DefaultHttpClient();
		soapClient.getParams().setParameter(
				"http.connection.timeout", timeout); 
		soapClient.getParams().setParameter(
				"http.socket.timeout", timeout); 
		soapClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		// The provider is set after the parameters here; either order works because both are in
		// place before execute.
		soapClient.setCredentialsProvider(credsProvider);
		// Despite its name, this variable holds the "ssservice" form of the URL, as in every other
		// request that rewrites it.
		String logoutUrl = this.requestUrl.replace("soapservice", "ssservice");
		HttpPost postOp = new HttpPost(logoutUrl);
		postOp.addHeader("HOST","www.camservice.example");
		postOp.addHeader("user-Agent","fSOAP/1.0");
		postOp.addHeader("Content-Type","text/xml; charset=utf-8");
		postOp.addHeader("Connection","Close");
		postOp.addHeader("SOAPAction","http://www.camservice.example/Userservice/useroperation");
		StringEntity body = new StringEntity(xmlString, "UTF-8");
		postOp.setEntity(body);
		HttpResponse response = soapClient.execute(postOp);
		HttpEntity responseEntity = response.getEntity();
		InputStream stream = responseEntity.getContent();

		String responseString = "";
		String line = "";
		BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		line = br.readLine();
		while (line != null){
			responseString += line;
			line = br.readLine();
		}
		// Returns the joined reply lines, with no terminators, directly.
		return responseString;
	}

	/**
	 * Remove the device from the user
	 * @param equipNo Device serial number
	 * @param timeout Http operation timeout 
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	@SuppressWarnings("deprecation")
	public String removeDevice(String equipNo, int timeout) throws ClientProtocolException, IOException{
		// Unlinks a device by serial number. EquipAuthenticationCode is sent empty. Uses the
		// hashed credentials and the stored session id.
		if (timeout * 1000 <= 0){
			timeout = DEFAULT_TIMEOUT;
		} else {
			timeout *= 1000;
		}
		// Random hex token for the request
		Date date= new Date();
		long seed = date.getTime();
		Random rand = new Random(seed);
		String randString = "";
		for (int i =0; i < 17; i++){
			randString += Integer.toHexString(rand.nextInt() & 0xFF);
		}

		// Same layout as the addDevice body but with RemoveDevice and an empty authentication
		// code.
		String xmlString =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""+ 
			                   " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""+
					           " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
					           " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""+
			                   " xmlns:ns1=\"http://www.camservice.example/UserService/\">"+
			"<SOAP-ENV:Body><ns1:UserOperation><WSRequest><Version>1.0.0</Version>"+
			"<CharSet>GBK</CharSet><TransactionName>RemoveDevice</TransactionName>" +
			"<Random>"+randString+"</Random>"+
			"<SoapConfigData></SoapConfigData>" +
			"<SessionID>"+sessionId+"</SessionID>" +
			"<EquipNo>"+escapeXml(equipNo)+"</EquipNo>" +
			"<EquipAuthenticationCode></EquipAuthenticationCode>" +
			"<OEMID>"+GlobalConfig.clientOEMID +"</OEMID>" +
			"</WSRequest>"+
			"</ns1:UserOperation>"+
			"</SOAP-ENV:Body>"+
			"</SOAP-ENV:Envelope>";
		// This client does not set expect-continue, so it keeps the library default, unlike the
		// other requests.
		DefaultHttpClient soapClient = new DefaultHttpClient();
		soapClient.getParams().setParameter(
				"http.connection.timeout", timeout); 
		soapClient.getParams().setParameter(
				"http.socket.timeout", timeout); 
		soapClient.setCredentialsProvider(credsProvider);
		// The URL is rewritten to "ssservice" as in logout.
		String logoutUrl = this.requestUrl.replace("soapservice", "ssservice");
		HttpPost postOp = new HttpPost(logoutUrl);
		postOp.addHeader("HOST","www.camservice.example");
		postOp.addHeader("user-Agent","fSOAP/1.0");
		postOp.addHeader("Content-Type","text/xml; charset=utf-8");
		postOp.addHeader("Connection","Close");
		postOp.addHeader("SOAPAction","http://www.camservice.example/Userservice/useroperation");
		StringEntity body = new StringEntity(xmlString, "UTF-8");
		postOp.setEntity(body);
		HttpResponse response = soapClient.execute(postOp);
		HttpEntity responseEntity = response.getEntity();
		InputStream stream = responseEntity.getContent();
		String responseString = "";
		String line = "";
		BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		line = br.readLine();
		while (line != null){
			responseString += line;
			line = br.readLine();
		}
		return responseString;
	}

	/**
	 * Query user devices
	 * @param timeout
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	@SuppressWarnings("deprecation")
	public String refresh(int timeout) throws ClientProtocolException, IOException{
		// Sends QueryUserDeviceList with only the session id and OEMID, and returns the reply
		// listing the account's devices.
		if (timeout * 1000 <= 0){
			timeout = DEFAULT_TIMEOUT;
		} else {
			timeout *= 1000;
		}
		// Random hex token for the request
		Date date= new Date();
		long seed = date.getTime();
		Random rand = new Random(seed);
		String randString = "";
		for (int i =0; i < 17; i++){
			randString += Integer.toHexString(rand.nextInt() & 0xFF);
		}

		// Carries no device fields; the server identifies the account by SessionID.
		String xmlString =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""+ 
			                   " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""+
					           " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
					           " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""+
			                   " xmlns:ns1=\"http://www.camservice.example/UserService/\">\n"+
			"<SOAP-ENV:Body><ns1:UserOperation><WSRequest><Version>1.0.0</Version>"+
			"<CharSet>GBK</CharSet><TransactionName>QueryUserDeviceList</TransactionName>" +
			"<Random>"+randString+"</Random>"+
			"<SoapConfigData></SoapConfigData>" +
			"<SessionID>"+sessionId+"</SessionID>" +
			"<OEMID>"+GlobalConfig.clientOEMID +"</OEMID>" +
			"</WSRequest>"+
			"</ns1:UserOperation>"+
			"</SOAP-ENV:Body>"+
			"</SOAP-ENV:Envelope>";
		DefaultHttpClient soapClient = new DefaultHttpClient();
		soapClient.getParams().setParameter(
				"http.connection.timeout", timeout); 
		soapClient.getParams().setParameter(
				"http.socket.timeout", timeout); 
		soapClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		// Hashed credentials again; this is the last method that depends on setAuthInfo.
		soapClient.setCredentialsProvider(credsProvider);
		String logoutUrl = this.requestUrl.replace("soapservice", "ssservice");
		HttpPost postOp = new HttpPost(logoutUrl);
		postOp.addHeader("HOST","www.camservice.example");
		postOp.addHeader("user-Agent","fSOAP/1.0");
		postOp.addHeader("Content-Type","text/xml; charset=utf-8");
		postOp.addHeader("Connection","Close");
		postOp.addHeader("SOAPAction","http://www.camservice.example/Userservice/useroperation");
		StringEntity body = new StringEntity(xmlString, "UTF-8");
		postOp.setEntity(body);
		HttpResponse response = soapClient.execute(postOp);
		HttpEntity responseEntity = response.getEntity();
		InputStream stream = responseEntity.getContent();

		String responseString = "";
		String line = "";
		BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		line = br.readLine();
		while (line != null){
			responseString += line;
			line = br.readLine();
		}
		// The reply is copied into a new String and returned unparsed.
		return new String(responseString);
	}

	/**
	 * Register a new user
	 * @param userName
	 * @param password
	 * @param email
	 * @param timeout
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	@SuppressWarnings("deprecation")
	public String registerCamera(String userName, String password, String email, int timeout) throws ClientProtocolException, IOException{
		// Sends UserRegistration with the name, password and email escaped. The password is not
		// hashed and fills both Password and ConfirmPassword. Uses the plain credentials and posts
		// to requestUrl unchanged.
		if (timeout * 1000 <= 0){
			timeout = DEFAULT_TIMEOUT;
		} else {
			timeout *= 1000;
		}
		// Random hex token for the request
		Date date= new Date();
		long seed = date.getTime();
		Random rand = new Random(seed);
		String randString = "";
		for (int i =0; i < 17; i++){
			randString += Integer.toHexString(rand.nextInt() & 0xFF);
		}

		// No SessionID, since registration happens before any login.
		String xmlString =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""+ 
			                   " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""+
					           " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
					           " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""+
			                   " xmlns:ns1=\"http://www.camservice.example/UserService/\">\n"+
			"<SOAP-ENV:Body><ns1:UserOperation><WSRequest><Version>1.0.0</Version>"+
			"<CharSet>GBK</CharSet><TransactionName>UserRegistration</TransactionName>" +
			"<Random>"+randString+"</Random>"+
			"<SoapConfigData></SoapConfigData>" +
			"<OEMID>"+GlobalConfig.clientOEMID +"</OEMID>" +
			"<UserName>"+escapeXml(userName)+"</UserName>" +
			"<Password>"+escapeXml(password)+"</Password>" +
			"<ConfirmPassword>"+escapeXml(password)+"</ConfirmPassword>" +
			"<EMailBox>"+escapeXml(email)+"</EMailBox>" +
			"</WSRequest>"+
			"</ns1:UserOperation>"+
			"</SOAP-ENV:Body>"+
			"</SOAP-ENV:Envelope>";
		DefaultHttpClient soapClient = new DefaultHttpClient();
		soapClient.getParams().setParameter(
				"http.connection.timeout", timeout); 
		soapClient.getParams().setParameter(
				"http.socket.timeout", timeout); 
		soapClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		// Plain provider: setAuthInfoPlain must have run first, or null is passed.
		soapClient.setCredentialsProvider(credsProviderPlain);
		HttpPost postOp = new HttpPost(this.requestUrl);
		postOp.addHeader("HOST","www.camservice.example");
		postOp.addHeader("user-Agent","fSOAP/1.0");
		postOp.addHeader("Content-Type","text/xml; charset=utf-8");
		postOp.addHeader("Connection","Close");
		// This SOAPAction value differs in letter case from the one used by the hashed-credential
		// requests; keep each value exactly as written when editing.
		postOp.addHeader("SOAPAction","http://www.camservice.example/Userservice/Useroperation");
		StringEntity body = new StringEntity(xmlString, "UTF-8");
		postOp.setEntity(body);
		HttpResponse response = soapClient.execute(postOp);
		HttpEntity responseEntity = response.getEntity();
		InputStream stream = responseEntity.getContent();

		String responseString = "";
		String line = "";
		BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		line = br.readLine();
		while (line != null){
			responseString += line;
			line = br.readLine();
		}
		return new String(responseString);
	}	

	/**
	 * Retrieve password of a user.
	 * @param username
	 * @param timeout
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	@SuppressWarnings("deprecation")
	public String fetchPassword (String username, int timeout) throws ClientProtocolException, IOException {
		// Sends UserPasswordClaim naming only the user, with no session, to the "ssservice" URL
		// using the plain credentials.
		if (timeout * 1000 <= 0){
			timeout = DEFAULT_TIMEOUT;
		} else {
			timeout *= 1000;
		}
		// Random hex token for the request
		Date date= new Date();
		long seed = date.getTime();
		Random rand = new Random(seed);
		String randString = "";
		for (int i =0; i < 17; i++){
			randString += Integer.toHexString(rand.nextInt() & 0xFF);
		}

		// The user name is the only caller value in the body, and it is escaped.
		String xmlString =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""+ 
			                   " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""+
					           " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
					           " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""+
			                   " xmlns:ns1=\"http://www.camservice.example/UserService/\">\n"+
			"<SOAP-ENV:Body><ns1:UserOperation><WSRequest><Version>1.0.0</Version>"+
			"<CharSet>GBK</CharSet><TransactionName>UserPasswordClaim</TransactionName>" +
			"<Random>"+randString+"</Random>"+
			"<SoapConfigData></SoapConfigData>" +
			"<UserName>"+ escapeXml(username) +"</UserName>" +
			"<OEMID>"+GlobalConfig.clientOEMID +"</OEMID>" +
			"</WSRequest>"+
			"</ns1:UserOperation>"+
			"</SOAP-ENV:Body>"+
			"</SOAP-ENV:Envelope>";
		DefaultHttpClient soapClient = new DefaultHttpClient();
		soapClient.getParams().setParameter(
				"http.connection.timeout", timeout); 
		soapClient.getParams().setParameter(
				"http.socket.timeout", timeout); 
		soapClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		soapClient.setCredentialsProvider(credsProviderPlain);
		// Rewritten to "ssservice" like the other plain-credential requests except registration.
		String url = this.requestUrl.replace("soapservice", "ssservice");
		HttpPost postOp = new HttpPost(url);
		postOp.addHeader("HOST","www.camservice.example");
		postOp.addHeader("user-Agent","fSOAP/1.0");
		postOp.addHeader("Content-Type","text/xml; charset=utf-8");
		postOp.addHeader("Connection","Close");
		postOp.addHeader("SOAPAction","http://www.camservice.example/Userservice/Useroperation");
		StringEntity body = new StringEntity(xmlString, "UTF-8");
		postOp.setEntity(body);
		HttpResponse response = soapClient.execute(postOp);
		HttpEntity responseEntity = response.getEntity();
		InputStream stream = responseEntity.getContent();

		String responseString = "";
		String line = "";
		BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		line = br.readLine();
		while (line != null){
			responseString += line;
			line = br.readLine();
		}
		return new String(responseString);
	}

	/**
	 * Change the user password and email. 
	 * @param oldPassword
	 * @param newPassword
	 * @param newEmail
	 * @param timeout
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	@SuppressWarnings("deprecation")
	public String modifyUserInfo(String oldPassword, String newPassword, String newEmail, int timeout) throws ClientProtocolException, IOException{
		// Sends UserInfoModification with the session id, the old and new passwords as plain
		// escaped text, and a new email. ConfirmNewPassword always repeats newPassword, so the two
		// fields can never disagree.
		if (timeout * 1000 <= 0){
			timeout = DEFAULT_TIMEOUT;
		} else {
			timeout *= 1000;
		}
		// Random hex token for the request
		Date date= new Date();
		long seed = date.getTime();
		Random rand = new Random(seed);
		String randString = "";
		for (int i =0; i < 17; i++){
			randString += Integer.toHexString(rand.nextInt() & 0xFF);
		}

		// Passwords are escaped but not hashed here, unlike the device code in addDevice and
		// resetUserInfo.
		String xmlString =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""+ 
			                   " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""+
					           " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
					           " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""+
			                   " xmlns:ns1=\"http://www.camservice.example/UserService/\">\n"+
			"<SOAP-ENV:Body><ns1:UserOperation><WSRequest><Version>1.0.0</Version>"+
			"<CharSet>GBK</CharSet><TransactionName>UserInfoModification</TransactionName>" +
			"<Random>"+randString+"</Random>"+
			"<SoapConfigData></SoapConfigData>" +
			"<SessionID>"+sessionId+"</SessionID>" +
			"<OEMID>"+GlobalConfig.clientOEMID +"</OEMID>" +
			"<OldPassword>"+ escapeXml(oldPassword) +"</OldPassword>" +
			"<NewPassword>"+ escapeXml(newPassword) +"</NewPassword>" +
			"<ConfirmNewPassword>"+ escapeXml(newPassword) + "</ConfirmNewPassword>" +
			"<EMailBox>" + escapeXml(newEmail) + "</EMailBox>" +
			"</WSRequest>"+
			"</ns1:UserOperation>"+
			"</SOAP-ENV:Body>"+
			"</SOAP-ENV:Envelope>";
		DefaultHttpClient soapClient = new DefaultHttpClient();
		soapClient.getParams().setParameter(
				"http.connection.timeout", timeout); 
		soapClient.getParams().setParameter(
				"http.socket.timeout", timeout); 
		soapClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		soapClient.setCredentialsProvider(credsProviderPlain);
		String url = this.requestUrl.replace("soapservice", "ssservice");
		HttpPost postOp = new HttpPost(url);
		postOp.addHeader("HOST","www.camservice.example");
		postOp.addHeader("user-Agent","fSOAP/1.0");
		postOp.addHeader("Content-Type","text/xml; charset=utf-8");
		// Asks the server to keep the connection open, which the following requests also do,
		// unlike the earlier ones that send Close.
		postOp.addHeader("Connection","keep-alive");
		postOp.addHeader("SOAPAction","http://www.camservice.example/Userservice/Useroperation");
		StringEntity body = new StringEntity(xmlString, "UTF-8");
		postOp.setEntity(body);
		HttpResponse response = soapClient.execute(postOp);
		HttpEntity responseEntity = response.getEntity();
		InputStream stream = responseEntity.getContent();
		String responseString = "";
		String line = "";
		BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		line = br.readLine();
		while (line != null){
			responseString += line;
			line = br.readLine();
		}
		return new String(responseString);
	}

	/**
	 * Sends UserLoginReset, which proves ownership with a device serial number and its
	 * authentication code instead of a session. The code is hashed by MD5Hash, and the new
	 * password and email go as escaped text.
	 */
	@SuppressWarnings("deprecation")
	public String resetUserInfo (String equipNo, String equipAuth, String newPassword, String newEmail, int timeout) throws ClientProtocolException, IOException{
		if (timeout * 1000 <= 0){
			timeout = DEFAULT_TIMEOUT;
		} else {
			timeout *= 1000;
		}
		// Random hex token for the request
		Date date= new Date();
		long seed = date.getTime();
		Random rand = new Random(seed);
		String randString = "";
		for (int i =0; i < 17; i++){
			randString += Integer.toHexString(rand.nextInt() & 0xFF);
		}

		// A null equipAuth makes MD5Hash return null, so the element holds the text null.
		String xmlString =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""+ 
			                   " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""+
					           " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
					           " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""+
			                   " xmlns:ns1=\"http://www.camservice.example/UserService/\">\n"+
			"<SOAP-ENV:Body><ns1:UserOperation><WSRequest><Version>1.0.0</Version>"+
			"<CharSet>GBK</CharSet><TransactionName>UserLoginReset</TransactionName>" +
			"<Random>"+randString+"</Random>"+
			"<SoapConfigData></SoapConfigData>" +
			"<EquipNo>"+ escapeXml(equipNo) +"</EquipNo>" +
			"<EquipAuthenticationCode>"+ MD5Hash(equipAuth) +"</EquipAuthenticationCode>" +
			"<OEMID>"+GlobalConfig.clientOEMID +"</OEMID>" +
			"<NewPassword>"+ escapeXml(newPassword) +"</NewPassword>" +
			"<ConfirmNewPassword>"+ escapeXml(newPassword) + "</ConfirmNewPassword>" +
			"<EMailBox>" + escapeXml(newEmail) + "</EMailBox>" +
			"</WSRequest>"+
			"</ns1:UserOperation>"+
			"</SOAP-ENV:Body>"+
			"</SOAP-ENV:Envelope>";
		DefaultHttpClient soapClient = new DefaultHttpClient();
		soapClient.getParams().setParameter(
				"http.connection.timeout", timeout); 
		soapClient.getParams().setParameter(
				"http.socket.timeout", timeout); 
		soapClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		// Plain credentials, so setAuthInfoPlain must have run first.
		soapClient.setCredentialsProvider(credsProviderPlain);
		String url = this.requestUrl.replace("soapservice", "ssservice");
		HttpPost postOp = new HttpPost(url);
		postOp.addHeader("HOST","www.camservice.example");
		postOp.addHeader("user-Agent","fSOAP/1.0");
		postOp.addHeader("Content-Type","text/xml; charset=utf-8");
		postOp.addHeader("Connection","keep-alive");
		postOp.addHeader("SOAPAction","http://www.camservice.example/Userservice/Useroperation");
		StringEntity body = new StringEntity(xmlString, "UTF-8");
		postOp.setEntity(body);
		HttpResponse response = soapClient.execute(postOp);
		HttpEntity responseEntity = response.getEntity();
		InputStream stream = responseEntity.getContent();
		String responseString = "";
		String line = "";
		BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		line = br.readLine();
		while (line != null){
			responseString += line;
			line = br.readLine();
		}
		String returnString = new String (responseString);
		// Echoes the full reply to standard output before returning it.
		System.out.println(returnString);
		return returnString;
	}
	
	/**
	 * Returns the lower-case 32-character hex MD5 of the input, or null for null input.
	 */
	private String MD5Hash (String input){
		if (null == input)
			return null;
		byte[] resultBytes = null;
		// Uses the platform default charset, not UTF-8 as setAuthInfo and addDevice do. ASCII
		// input gives the same digest either way, but other characters can differ between
		// platforms.
		byte[] inputBytes = input.getBytes();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			resultBytes = md.digest(inputBytes);
		} catch (NoSuchAlgorithmException e) {
		}
		String resultStr = "";
		// Same two-digit padding as in setAuthInfo, so for example byte 5 prints 05 and not 5.
		for ( int i = 0 ; i < resultBytes.length ; i++ )
		{
			resultStr += String.format("%02x", resultBytes[i] & 0xFF);
		}
		return resultStr;
	}

	/**
	 * Sends QueryDeviceInfo for one serial number with the session id, using the plain
	 * credentials, and returns and prints the reply.
	 */
	@SuppressWarnings("deprecation")
	public String getTerminalInfo(String equipNo, int timeout) throws ClientProtocolException, IOException{
		if (timeout * 1000 <= 0){
			timeout = DEFAULT_TIMEOUT;
		} else {
			timeout *= 1000;
		}
		// Random hex token for the request
		Date date= new Date();
		long seed = date.getTime();
		Random rand = new Random(seed);
		String randString = "";
		for (int i =0; i < 17; i++){
			randString += Integer.toHexString(rand.nextInt() & 0xFF);
		}

		// SessionID is raw and EquipNo is escaped, the same pairing used in addDevice.
		String xmlString =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""+ 
			                   " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""+
					           " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
					           " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""+
			                   " xmlns:ns1=\"http://www.camservice.example/UserService/\">\n"+
			"<SOAP-ENV:Body><ns1:UserOperation><WSRequest><Version>1.0.0</Version>"+
			"<CharSet>GBK</CharSet><TransactionName>QueryDeviceInfo</TransactionName>" +
			"<Random>"+ randString+"</Random>"+
			"<SoapConfigData></SoapConfigData>" +
			"<SessionID>"+sessionId+"</SessionID>" +
			"<EquipNo>"+ escapeXml(equipNo) +"</EquipNo>" +
			"<OEMID>"+GlobalConfig.clientOEMID +"</OEMID>" +
			"</WSRequest>"+
			"</ns1:UserOperation>"+
			"</SOAP-ENV:Body>"+
			"</SOAP-ENV:Envelope>";
		DefaultHttpClient soapClient = new DefaultHttpClient();
		soapClient.getParams().setParameter(
				"http.connection.timeout", timeout); 
		soapClient.getParams().setParameter(
				"http.socket.timeout", timeout); 
		soapClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		// This query uses the plain credentials, whereas refresh, which lists all devices, uses
		// the hashed ones.
		soapClient.setCredentialsProvider(credsProviderPlain);
		String url = this.requestUrl.replace("soapservice", "ssservice");
		HttpPost postOp = new HttpPost(url);
		postOp.addHeader("HOST","www.camservice.example");
		postOp.addHeader("user-Agent","fSOAP/1.0");
		postOp.addHeader("Content-Type","text/xml; charset=utf-8");
		postOp.addHeader("Connection","keep-alive");
		postOp.addHeader("SOAPAction","http://www.camservice.example/Userservice/Useroperation");
		StringEntity body = new StringEntity(xmlString, "UTF-8");
		postOp.setEntity(body);
		HttpResponse response = soapClient.execute(postOp);
		HttpEntity responseEntity = response.getEntity();
		InputStream stream = responseEntity.getContent();
		String responseString = "";
		String line = "";
		BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		line = br.readLine();
		while (line != null){
			responseString += line;
			line = br.readLine();
		}
		String returnString = new String (responseString);
		System.out.println(returnString);
		// Like login, it closes the reader and shuts down the connection manager once the reply is
		// fully read.
		br.close();
		soapClient.getConnectionManager().shutdown();
		return returnString;
	}
	
	/**
	 * Sends ConfigureDeviceInfo, which sets the device's name for a serial number under the
	 * current session, using the plain credentials.
	 */
	@SuppressWarnings("deprecation")
	public String setTerminalInfo(String equipNo, String deviceName, int timeout) throws ClientProtocolException, IOException{
		if (timeout * 1000 <= 0){
			timeout = DEFAULT_TIMEOUT;
		} else {
			timeout *= 1000;
		}
		// Random hex token for the request
		Date date= new Date();
		long seed = date.getTime();
		Random rand = new Random(seed);
		String randString = "";
		for (int i =0; i < 17; i++){
			randString += Integer.toHexString(rand.nextInt() & 0xFF);
		}

		// The new name travels in the Name element after OEMID, escaped like the serial number.
		String xmlString =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""+ 
			                   " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""+
					           " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
					           " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""+
			                   " xmlns:ns1=\"http://www.camservice.example/UserService/\">\n"+
			"<SOAP-ENV:Body><ns1:UserOperation><WSRequest><Version>1.0.0</Version>"+
			"<CharSet>GBK</CharSet><TransactionName>ConfigureDeviceInfo</TransactionName>" +
			"<Random>"+ randString+"</Random>"+
			"<SoapConfigData></SoapConfigData>" +
			"<SessionID>"+sessionId+"</SessionID>" +
			"<EquipNo>"+ escapeXml(equipNo) +"</EquipNo>" +
			"<OEMID>"+GlobalConfig.clientOEMID +"</OEMID>" +
			"<Name>"+ escapeXml(deviceName) +"</Name>" +
			"</WSRequest>"+
			"</ns1:UserOperation>"+
			"</SOAP-ENV:Body>"+
			"</SOAP-ENV:Envelope>";
		DefaultHttpClient soapClient = new DefaultHttpClient();
		soapClient.getParams().setParameter(
				"http.connection.timeout", timeout); 
		soapClient.getParams().setParameter(
				"http.socket.timeout", timeout); 
		soapClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		// Plain provider; passing null here leaves the client without credentials to answer a
		// challenge.
		soapClient.setCredentialsProvider(credsProviderPlain);
		String url = this.requestUrl.replace("soapservice", "ssservice");
		HttpPost postOp = new HttpPost(url);
		postOp.addHeader("HOST","www.camservice.example");
		postOp.addHeader("user-Agent","fSOAP/1.0");
		postOp.addHeader("Content-Type","text/xml; charset=utf-8");
		postOp.addHeader("Connection","keep-alive");
		postOp.addHeader("SOAPAction","http://www.camservice.example/Userservice/Useroperation");
		StringEntity body = new StringEntity(xmlString, "UTF-8");
		postOp.setEntity(body);
		HttpResponse response = soapClient.execute(postOp);
		HttpEntity responseEntity = response.getEntity();
		InputStream stream = responseEntity.getContent();
		String responseString = "";
		String line = "";
		BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		line = br.readLine();
		while (line != null){
			responseString += line;
			line = br.readLine();
		}
		String returnString = new String (responseString);
		// Prints the reply to standard output, as resetUserInfo and getTerminalInfo do.
		System.out.println(returnString);
		return returnString;
	}
}
