/*
 * Stand-in for the cameras on the SIP server that the account service names for them (the app's
 * ipc.sdk.sip layer talks to it). It reads and writes SIP over UDP with jain-sip's message
 * factories and answers each request on its own, with no transaction layer, as the app's SIP layer
 * sends statelessly.
 * - REGISTER is challenged with 401 and accepted when the digest answers it with the account's
 *   password;
 * - INVITE is challenged with 407, then answered 200 with an SDP answer when the proxy digest
 *   checks and the account owns the camera; RTP video and PCMA audio then go to the ports the
 *   INVITE's SDP names, and the voice that comes back is counted;
 * - INFO (pan, framesize, framerate, image quality, bitrate, visual effect) and MESSAGE (config)
 *   get and set the camera's stored config, with the proxy digest of the INVITE's nonce;
 * - BYE stops the stream.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.SipFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CameraService extends Thread {
    private static final String REALM = "ramili.local";

    private final Store store;
    private final String ip;
    private DatagramSocket socket;
    private MessageFactory messages;
    private HeaderFactory headers;
    private javax.sip.address.AddressFactory addresses;
    private final Map<String, Boolean> nonces = new ConcurrentHashMap<>();
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();
    /** Where the request being answered came from; one request is answered at a time. */
    private SocketAddress sender;

    public CameraService(Store store, String ip) {
        super("camera-sip-stand-in");
        setDaemon(true);
        this.store = store;
        this.ip = ip;
    }

    public void listen(int port) throws Exception {
        SipFactory factory = SipFactory.getInstance();
        messages = factory.createMessageFactory();
        headers = factory.createHeaderFactory();
        addresses = factory.createAddressFactory();
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ip), port));
        start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[8192];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String text = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                if (text.startsWith("SIP/2.0"))
                    continue;
                answer(messages.createRequest(text), packet.getSocketAddress());
            } catch (Exception e) {
                if (socket.isClosed())
                    return;
            }
        }
    }

    private void answer(Request request, SocketAddress from) throws Exception {
        sender = from;
        switch (request.getMethod()) {
            case Request.REGISTER:
                answerRegister(request);
                break;
            case Request.INVITE:
                answerInvite(request);
                break;
            case Request.INFO:
            case Request.MESSAGE:
                answerOperation(request);
                break;
            case Request.BYE:
                Stream stream = streams.remove(callId(request));
                if (stream != null)
                    stream.close();
                respond(request, Response.OK, null);
                break;
            case Request.ACK:
                break;
            default:
                respond(request, Response.METHOD_NOT_ALLOWED, null);
        }
    }

    private void answerRegister(Request request) throws Exception {
        AuthorizationHeader auth = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
        if (auth == null || !digestChecks(auth, Request.REGISTER)) {
            Response challenge = response(request, Response.UNAUTHORIZED, null);
            challenge.addHeader(challenge(headers.createWWWAuthenticateHeader("Digest")));
            send(challenge);
            return;
        }
        respond(request, Response.OK, null);
    }

    private void answerInvite(Request request) throws Exception {
        AuthorizationHeader auth = (AuthorizationHeader) request.getHeader("Proxy-Authorization");
        if (auth == null || !digestChecks(auth, Request.INVITE)) {
            Response challenge = response(request, Response.PROXY_AUTHENTICATION_REQUIRED, null);
            challenge.addHeader(challenge(headers.createProxyAuthenticateHeader("Digest")));
            send(challenge);
            return;
        }
        Store.Camera camera = cameraOf(request);
        Store.User owner = camera == null ? null : store.owner(camera.serial);
        if (owner == null || !owner.name.equals(auth.getUsername())) {
            respond(request, Response.FORBIDDEN, null);
            return;
        }
        if (!camera.online) {
            respond(request, Response.TEMPORARILY_UNAVAILABLE, null);
            return;
        }
        // A re-INVITE of a call that streams only refreshes it: the same answer and ports.
        Stream stream = streams.get(callId(request));
        boolean refresh = stream != null && stream.running;
        if (!refresh) {
            stream = new Stream(camera, new String(request.getRawContent(), StandardCharsets.UTF_8));
            streams.put(callId(request), stream);
            String[] size = {"1280-720", "640-480", "320-240", "160-120"};
            stream.answer = "v=0\r\n"
                    + "o=camera " + Math.abs(UUID.randomUUID().getMostSignificantBits() % 100000000L) + " 1 IN IP4 " + ip + "\r\n"
                    + "s=" + camera.name + "\r\n"
                    + "c=IN IP4 " + ip + "\r\n"
                    + "t=0 0\r\n"
                    + "a=Video-Security-Info:None\r\n"
                    + "m=audio " + stream.audio.getLocalPort() + " RTP/AVP 8\r\n"
                    + "a=rtpmap:8 PCMA/8000\r\n"
                    + "a=enable:" + ("yes".equals(camera.config.get("CONFIG_AUDIO_ENABLE")) ? "1" : "0") + "\r\n"
                    + "m=video " + stream.video.getLocalPort() + " RTP/AVP 97\r\n"
                    + "a=rtpmap:97 H264/90000\r\n"
                    + "a=framesize:" + size[Integer.parseInt(camera.config.get("framesize"))] + "\r\n"
                    + "a=framerate:" + camera.config.get("framerate") + "\r\n"
                    + "a=quality:" + camera.config.get("image quality") + "\r\n";
        }
        Response ok = response(request, Response.OK, stream.answer);
        SipURI contact = addresses.createSipURI(camera.sipAccount, ip);
        contact.setPort(socket.getLocalPort());
        ok.addHeader(headers.createContactHeader(addresses.createAddress(contact)));
        send(ok);
        if (!refresh)
            stream.start();
    }

    /** INFO operations and MESSAGE config, answered with result and value elements. */
    private void answerOperation(Request request) throws Exception {
        AuthorizationHeader auth = (AuthorizationHeader) request.getHeader("Proxy-Authorization");
        Store.Camera camera = cameraOf(request);
        if (auth == null || !digestChecks(auth, request.getMethod())) {
            respond(request, Response.FORBIDDEN, null);
            return;
        }
        if (camera == null) {
            respond(request, Response.NOT_FOUND, null);
            return;
        }
        if (!camera.online)
            return; // an offline camera answers nothing
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The camera reads past the XML declaration and takes the body as UTF-8.
        String body = new String(request.getRawContent(), StandardCharsets.UTF_8).replaceFirst("<\\?xml[^>]*\\?>", "");
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        String method = text(doc, "method");
        String name = text(doc, "name");
        StringBuilder values = new StringBuilder();
        if (name.equals("config")) {
            NodeList entries = doc.getElementsByTagName("entry");
            NodeList given = doc.getElementsByTagName("value");
            for (int i = 0; i < entries.getLength(); i++) {
                String key = entries.item(i).getTextContent();
                if (method.equals("set"))
                    camera.config.put(key, given.item(i).getTextContent());
                else
                    values.append("<value ID=\"").append(i + 1).append("\">").append(camera.config.getOrDefault(key, "")).append("</value>");
            }
        } else {
            String value = operate(camera, method, name, text(doc, "action"), text(doc, "value"), text(doc, "step"));
            if (value == null) {
                respond(request, Response.NOT_FOUND, null);
                return;
            }
            if (method.equals("get"))
                values.append("<value>").append(value).append("</value>");
        }
        respond(request, Response.OK, "<?xml version=\"1.0\" encoding=\"utf-8\"?><ipcam><result>0</result>" + values + "</ipcam>");
    }

    /** One INFO operation; the value read or set, or null when the camera cannot do it. */
    private static String operate(Store.Camera camera, String method, String name, String action, String value, String step) {
        Map<String, String> config = camera.config;
        if (name.equals("pan")) {
            if (method.equals("get"))
                return "top,bottom,left,right,SetAsPreset,GotoPreset";
            if (action.equals("GotoPreset") && !config.containsKey("preset " + value))
                return null;
            if (action.equals("SetAsPreset"))
                config.put("preset " + value, "set");
            camera.ptz.add(action + ":" + value);
            return value;
        }
        if (name.equals("visual effect")) {
            if (method.equals("set")) {
                for (String part : value.split("#")) {
                    String[] kv = part.split("=");
                    config.put(kv[0].equals("R") ? "framesize" : kv[0].equals("Q") ? "image quality" : "bitrate", kv[1]);
                }
            }
            return "R=" + config.get("framesize") + "#Q=" + config.get("image quality") + "#B=" + config.get("bitrate");
        }
        if (!config.containsKey(name) || !name.matches("framesize|framerate|image quality|bitrate"))
            return null;
        if (method.equals("set")) {
            String newValue = !step.isEmpty() ? String.valueOf(Integer.parseInt(config.get(name)) + Integer.parseInt(step)) : value;
            config.put(name, newValue);
        }
        return config.get(name);
    }

    private static String text(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private Store.Camera cameraOf(Request request) {
        return store.cameraByAccount(((SipURI) request.getRequestURI()).getUser());
    }

    private javax.sip.header.WWWAuthenticateHeader challenge(javax.sip.header.WWWAuthenticateHeader challenge) throws Exception {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        nonces.put(nonce, Boolean.TRUE);
        challenge.setRealm(REALM);
        challenge.setNonce(nonce);
        challenge.setAlgorithm("MD5");
        return challenge;
    }

    /** RFC 2617 digest (MD5, no qop) of an account's password over the method and URI. */
    private boolean digestChecks(AuthorizationHeader auth, String method) {
        Store.User user = store.users.get(String.valueOf(auth.getUsername()));
        if (user == null || auth.getNonce() == null || !nonces.containsKey(auth.getNonce()) || auth.getURI() == null)
            return false;
        String ha1 = AccountService.md5(user.name + ":" + auth.getRealm() + ":" + user.password);
        String ha2 = AccountService.md5(method + ":" + auth.getURI());
        return AccountService.md5(ha1 + ":" + auth.getNonce() + ":" + ha2).equals(auth.getResponse());
    }

    private static String callId(Request request) {
        return ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
    }

    private Response response(Request request, int status, String body) throws Exception {
        Response response = messages.createResponse(status, request);
        ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
        if (to.getTag() == null)
            to.setTag(Integer.toHexString(((FromHeader) request.getHeader(FromHeader.NAME)).getTag().hashCode()));
        if (body != null)
            response.setContent(body, body.startsWith("v=")
                    ? headers.createContentTypeHeader("application", "sdp") : headers.createContentTypeHeader("text", "xml"));
        return response;
    }

    private void respond(Request request, int status, String body) throws Exception {
        send(response(request, status, body));
    }

    /** Responses go back to where the request came from. */
    private void send(Response response) throws Exception {
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, sender));
    }

    /**
     * One call's media: RTP video (payload type 97) every 40 ms and PCMA audio every 20 ms to the
     * ports of the INVITE's SDP, while the audio socket counts the voice sent back.
     */
    private final class Stream extends Thread {
        final Store.Camera camera;
        final DatagramSocket audio, video;
        final InetSocketAddress audioTo, videoTo;
        volatile boolean running = true;
        String answer;

        Stream(Store.Camera camera, String offer) throws Exception {
            super("camera-rtp-" + camera.serial);
            setDaemon(true);
            this.camera = camera;
            audio = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ip), 0));
            video = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ip), 0));
            String sessionIp = null, mediaIp = null, media = null;
            int audioPort = 0, videoPort = 0;
            String audioIp = null, videoIp = null;
            for (String line : offer.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    String[] f = line.substring(2).split(" ");
                    media = f[0];
                    if (media.equals("audio")) audioPort = Integer.parseInt(f[1]);
                    else videoPort = Integer.parseInt(f[1]);
                } else if (line.startsWith("c=")) {
                    String[] f = line.split(" ");
                    mediaIp = f[f.length - 1];
                    if (media == null) sessionIp = mediaIp;
                    else if (media.equals("audio")) audioIp = mediaIp;
                    else videoIp = mediaIp;
                }
            }
            audioTo = new InetSocketAddress(audioIp != null ? audioIp : sessionIp, audioPort);
            videoTo = new InetSocketAddress(videoIp != null ? videoIp : sessionIp, videoPort);
            Thread voice = new Thread(this::receiveVoice, "camera-voice-" + camera.serial);
            voice.setDaemon(true);
            voice.start();
        }

        private void receiveVoice() {
            byte[] buffer = new byte[2048];
            while (running) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    audio.receive(packet);
                    if (packet.getLength() > 12 && (buffer[1] & 0x7f) == 8)
                        camera.voicePackets.incrementAndGet();
                } catch (Exception e) {
                    return;
                }
            }
        }

        @Override
        public void run() {
            int seq = 0;
            long end = System.currentTimeMillis() + 10 * 60 * 1000;
            try {
                while (running && System.currentTimeMillis() < end) {
                    // Each video packet carries a short text line rather than H.264 data, even
                    // though the SDP answer's rtpmap line announces H264/90000, so only the RTP
                    // header looks like what a real H.264 stream carries; the timestamp rises by
                    // 3600 per frame, which is 40 ms on the 90 kHz clock.
                    byte[] frame = rtp(97, seq, seq * 3600, ("frame " + seq + " of " + camera.serial).getBytes(StandardCharsets.UTF_8));
                    video.send(new DatagramPacket(frame, frame.length, videoTo));
                    for (int half = 0; half < 2; half++) {
                        if ("yes".equals(camera.config.get("CONFIG_AUDIO_ENABLE"))) {
                            byte[] tone = new byte[160];
                            for (int i = 0; i < tone.length; i++)
                                tone[i] = (byte) (i % 20 < 10 ? 0xD5 : 0x55);
                            byte[] sound = rtp(8, seq * 2 + half, (seq * 2 + half) * 160, tone);
                            audio.send(new DatagramPacket(sound, sound.length, audioTo));
                        }
                        Thread.sleep(20);
                    }
                    seq++;
                }
            } catch (Exception e) {
                // the call ended
            }
            close();
        }

        private byte[] rtp(int type, int seq, long timestamp, byte[] payload) {
            byte[] packet = new byte[12 + payload.length];
            packet[0] = (byte) 0x80;
            packet[1] = (byte) type;
            packet[2] = (byte) (seq >> 8);
            packet[3] = (byte) seq;
            for (int i = 0; i < 4; i++)
                packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
            // RFC 3550 asks for a randomly chosen SSRC, but this one is the serial's hash code, so
            // every call to the same camera, and its audio and video streams alike, use the same
            // SSRC.
            int ssrc = camera.serial.hashCode();
            for (int i = 0; i < 4; i++)
                packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
            System.arraycopy(payload, 0, packet, 12, payload.length);
            return packet;
        }

        void close() {
            running = false;
            audio.close();
            video.close();
        }
    }
}
