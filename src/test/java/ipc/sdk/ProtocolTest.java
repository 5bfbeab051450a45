/*
 * Feeds hand-written protocol text straight to the SDK's parsers, with no server or app: an SDP
 * description, SOAP answers of the account service and a camera's XML reply, plus the digest
 * response generator. answer wraps given WSResponse fields in the SOAP envelope and body the
 * parsers look through, so each test writes only the fields it needs. Each test checks both the
 * parsed values and what comes back for missing, malformed or out-of-range input.
 */
package ipc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ipc.sdk.sdp.MediaDescription;
import ipc.sdk.sdp.SdpParser;
import ipc.sdk.sip.DigestClientAuthenticationMethod;
import ipc.sdk.sip.XmlParser;
import ipc.sdk.soap.SoapException;
import ipc.sdk.soap.SoapParseException;
import ipc.sdk.soap.SoapParser;
import ipc.sdk.soap.SoapRegisterParser;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.junit.Test;
import org.xml.sax.SAXException;

/**
 * The SDK's parsers of the camera's SDP and the account service's answers, and its digest.
 */
public class ProtocolTest {

    private static String answer(String fields) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Body><ns1:UserOperationResponse xmlns:ns1=\"urn:x\"><WSResponse>" + fields
                + "</WSResponse></ns1:UserOperationResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    @Test
    public void sdpAnswerGivesTheSessionAndEachMedia() {
        // Besides the two media sections this holds a line with no type=value form, which must be
        // skipped, and a video section with its own c= line.
        SdpParser sdp = new SdpParser("v=0\r\no=camera 4711 1 IN IP4 10.0.0.9\r\nc=IN IP4 10.0.0.9\r\n"
                + "a=Video-Security-Info:None\r\nnot a line\r\n"
                + "m=audio 5000 RTP/AVP 8\r\na=rtpmap:8 PCMA/8000\r\na=enable:1\r\n"
                + "m=video 5002 RTP/AVP 97\r\nc=IN IP4 10.0.0.10\r\na=rtpmap:97 H264/90000\r\na=framesize:640-480\r\na=framerate:15\r\na=quality:3\r\n");
        // The session id is the second field of the o= line.
        assertEquals("4711", sdp.getSessionId());
        assertEquals("None", sdp.getSessionAttribute("Video-Security-Info").getValue());
        assertNull(sdp.getSessionAttribute("Netmode"));
        MediaDescription audio = sdp.getMediaDescription("audio");
        // Audio has no c= line of its own, so it takes the session's address; video below takes
        // its own 10.0.0.10.
        assertEquals("10.0.0.9", audio.ip);
        assertEquals("5000", audio.port);
        assertEquals("1", audio.isEnable);
        // rtpmapFormat keeps only the encoding name before the slash of "PCMA/8000".
        assertEquals("PCMA", audio.rtpmapFormat);
        MediaDescription video = sdp.getMediaDescription("video");
        assertEquals("10.0.0.10", video.ip);
        assertEquals("640-480", video.frameSize);
        assertEquals("15", video.frameRate);
        assertEquals("3", video.quality);
        assertEquals("H264", video.rtpmapFormat);
        // A media type that is absent, and text with no o= line, both give null rather than
        // throwing.
        assertNull(new SdpParser("v=0\r\nm=audio 1 RTP/AVP 8\r\n").getMediaDescription("video"));
        assertNull(new SdpParser("garbage").getSessionId());
    }

    @Test
    public void digestAnswersTheChallengeAndRefusesWhatItCannotAnswer() throws Exception {
        // RFC 2069's example.
        DigestClientAuthenticationMethod digest = new DigestClientAuthenticationMethod();
        digest.initialize("testrealm@host.com", "Mufasa", "/dir/index.html", "dcd98b7102dd2f0e8b11d0f600bfb0c093",
                "CircleOfLife", "GET", null, "MD5");
        assertEquals("1949323746fe6a43ef61f9606e7febea", digest.generateResponse());
        // A null algorithm gives the same response as "MD5", so MD5 is the default.
        digest.initialize("testrealm@host.com", "Mufasa", "/dir/index.html", "dcd98b7102dd2f0e8b11d0f600bfb0c093",
                "CircleOfLife", "GET", null, null);
        assertEquals("1949323746fe6a43ef61f9606e7febea", digest.generateResponse());
        // SHA-256 is refused at initialize, before any response is asked for.
        assertThrows(NoSuchAlgorithmException.class, () -> digest.initialize("r", "u", "sip:a", "n", "p", "REGISTER", null, "SHA-256"));
        // A null fourth argument is refused there too, with IllegalArgumentException instead.
        assertThrows(IllegalArgumentException.class, () -> digest.initialize("r", "u", "sip:a", null, "p", "REGISTER", null, "MD5"));
    }

    @Test
    public void loginAnswerGivesTheSessionAndTheCameras() throws Exception {
        SoapParser parser = new SoapParser();
        // The second Device lacks most fields, which the parser must tolerate.
        parser.parse(answer("<ErrorCode>0</ErrorCode><SessionID>s1</SessionID><DeviceList>"
                + "<Device><DeviceName>Nursery</DeviceName><EquipNo>RB1</EquipNo><Online>1</Online><OEMID>0</OEMID>"
                + "<SipAccount>cam-1</SipAccount><SipServerIP>10.1.1.1</SipServerIP><SipServerPort>5060</SipServerPort></Device>"
                + "<Device><DeviceName>Hall</DeviceName><EquipNo>RB2</EquipNo><Online>0</Online><StunServerPort>3478</StunServerPort></Device>"
                + "</DeviceList>"));
        assertEquals("s1", parser.getSessionId());
        assertEquals(2, parser.getDeviceAmount());
        // Devices are indexed from 0 in document order.
        assertEquals("RB2", parser.getDeviceNumber(1));
        assertEquals("cam-1", parser.getDeviceAccount(0));
        assertTrue(parser.deviceIsOnline(0));
        assertFalse(parser.deviceIsOnline(1));
        // An index past the list gives false rather than throwing.
        assertFalse(parser.deviceIsOnline(5));
        // Lookup by serial ignores case: "rb1" finds RB1.
        assertEquals("5060", parser.getSipServerPort("rb1"));
        assertEquals("3478", parser.getStunServerPort("RB2"));
        // An unknown serial gives null.
        assertNull(parser.getSipServerIp("RB9"));
    }

    @Test
    public void accountErrorsReachTheCaller() throws Exception {
        SoapParser parser = new SoapParser();
        // A non-zero ErrorCode makes SoapParser throw, with the code kept in the exception.
        SoapException error = assertThrows(SoapException.class, () -> parser.parse(answer("<ErrorCode>301</ErrorCode>")));
        assertEquals("301", error.getErrorCode());
        // Text that is not XML, or XML without the envelope, surfaces as SAXException.
        assertThrows(SAXException.class, () -> parser.parse("Unauthorized"));
        assertThrows(SAXException.class, () -> parser.parse("<html><body>Not here</body></html>"));

        SoapRegisterParser register = new SoapRegisterParser();
        // The registration parser instead returns normally and leaves the code to be read, even
        // for a failure code such as 201.
        register.parse(answer("<ErrorCode>201</ErrorCode>"));
        assertEquals("201", register.getErrorCode());
        // Well-formed XML without the expected answer gives SoapParseException here, while non-XML
        // still gives SAXException.
        assertThrows(SoapParseException.class, () -> register.parse("<html/>"));
        assertThrows(SAXException.class, () -> register.parse("Unauthorized"));
    }

    @Test
    public void cameraReplyGivesEachElementItsWholeText() throws Exception {
        XmlParser parser = new XmlParser();
        // Entities, whitespace between elements and repeated value elements check that each
        // element's text is gathered whole and decoded.
        parser.parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ipcam>\n  <result>0</result>\n  <essid>Tea &amp; Cake</essid>\n"
                + "\t<value ID=\"1\">a&lt;b</value>\t<value ID=\"2\">c</value>\n</ipcam>");
        assertEquals("0", parser.getResult());
        assertEquals("Tea & Cake", parser.getWlanConfigInfo().essid);
        // Repeated value elements are collected in document order.
        assertEquals(Arrays.asList("a<b", "c"), parser.getValueList());
    }
}
