/*
 * Declares native methods from the RtpTools library that pass call and session identifiers, a
 * video password, and local and remote audio and video addresses to native code.
 */
package sIP;

public class  RtpTools {

    static{
        // Runs once at class initialisation, so the library is loaded before any instance calls a
        // native method.
        System.loadLibrary("RtpTools");
    }
    
    public native void setCallId (String callId);
    public native void setVideoPassword(byte[] videoPassword,int videoPasswordLen);
    public native void setSessionId (String sessionId);
    public native void disableVideoEncrypt();
    public native void setAudioIpAndPort(String ip, int remoteAudioPort);
    public native void  setVideoIpAndPort(String ip , int remoteVideoPort);
    public native void  setLocalAudioIpAndPort(String ip , int localAudioPort);
    public native void  setLocalVideoIpAndPort(String ip , int videoPort);
    public native void  resetConnectonInfo();
}
