package sIP;

import android.util.Log;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class  NetTools {

    static{
        // Loaded during class initialization so the native methods can resolve; a missing library
        // fails here, not at the first native call.
        System.loadLibrary("NetTools");
    }

    private static final int SIP_START_PORT = 3020;
    private static final int SIP_END_PORT = 65535;
    private static final int RTP_AUDIO_START_PORT = 3000;
    private static final int RTP_AUDIO_END_PORT = 4000;
    private static final int RTP_VIDEO_START_PORT = 4000;
    private static final int RTP_VIDEO_END_PORT =5000;

    private static final SecureRandom RANDOM = new SecureRandom();

	private String externalIp = null;
	private int externalPort = -1;

    public native String dectectLocalCamera(String localip ,String callId,String sessionId,String username,String password,int connectType);
    public native void setAudioIpAndPort(String ip, int remoteAudioPort);
	public native int detectNatType (String externalIp, int externalPort, int localPort);

	/**
	 * @return the ramili.localIp setting if set, else the first non-loopback IPv4 address of this
	 * device, or null if none is found
	 */
	public static String getLocalIp() {
		// A setting that points the app at this machine's own address instead of its network's.
		String setting = System.getProperty("ramili.localIp");
		if (setting != null) return setting;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
			   NetworkInterface intf = en.nextElement();
			   for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (inetAddress.isLoopbackAddress() || !InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) continue;
					return inetAddress.getHostAddress();
			   }
		    }
		} catch (SocketException e) {
			Log.e("WifiPreference IpAddress", e.toString());
		}
		// Also reached when listing interfaces throws SocketException.
		return null;
	}

    public static String generateCallId (){
        String randomString = "";

        for(int i = 0; i < 4; i++)
        {
            // Each group is 4 bytes written as 8 hex digits, and four groups with three dashes
            // give 35 characters.
            randomString += genRandomString(4);
            if(i != 3) randomString += "-";
        }
        return randomString;
    }

    public static String genRandomString(int nBytes)
    {
        String randString = "";
        for(int i = 0; i < (nBytes & 0x7fffffff); i++)
            randString += String.format("%02x", RANDOM.nextInt() & 0xff);
        return randString;
    }

	/**
	 * @return random UDP port for SIP _invite
	 */
	public static int generateSipPort ()
	{
		return genRandomUdpPort (SIP_START_PORT, SIP_END_PORT);
	}

	/**
	 * @return random UDP port for RTP
	 */
	public static int generateRtpAudioPort ()
	{
		return genRandomUdpPort (RTP_AUDIO_START_PORT, RTP_AUDIO_END_PORT);
	}

	public static int generateRtpVideoPort ()
	{
		// Candidates start between 4004 and 4512.
		return genRandomUdpPort (4002, RTP_VIDEO_END_PORT);
	}

	/**
	 * Generates a valid UDP port that is not being used.
	 */
	private static int genRandomUdpPort (int startPort, int endPort)
	{
		// The offset is an even number from 2 to 510 and never zero, so audio candidates start
		// between 3002 and 3510.
		int returnPort = 0;
		while (returnPort == 0) returnPort = 2 * (RANDOM.nextInt() & 0xff);
		returnPort += startPort;
		// Probes upward one port at a time, so the result may be odd; reaching endPort gives -1.
		while (returnPort < endPort)
		{
			if (udpPortInUse (returnPort)) returnPort += 1;
			else break;
		}
		if (returnPort >= endPort) returnPort = -1;
		return returnPort;
	}

	/**
	 * Checks whether a UDP port is currently in use in the system.
	 */
	private static boolean udpPortInUse (int port)
	{
		DatagramSocket udpSock;
		try
		{
			// Any bind failure counts as in use. The socket closes at once, so the port is only
			// known to be free at this moment.
			udpSock = new DatagramSocket(port);
		}
		catch (SocketException e)
		{
			return true;
		}
		udpSock.close();
		return false;
	}

	public String getExternalIp() {
		return externalIp;
	}

	public int getExternalPort() {
		return externalPort;
	}

}
