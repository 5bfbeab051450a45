/*
 * Mutable result of SdpParser: the map keeps session attributes in the order each name was first
 * seen, and the list keeps media sections in body order.
 */
package ipc.sdk.sdp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The session part of an SDP body: the session id of the "o=" line, the session address of the
 * "c=" line, the session attributes and the media sections.
 */
public class SessionDescription {
	public String sessionId;
	public String ip;
	public final Map<String, String> attributes = new LinkedHashMap<>();
	public final List<MediaDescription> media = new ArrayList<>();
}
