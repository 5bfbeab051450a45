/*
 * Parses the whole body in the constructor, walking lines in order. Lines before the first "m="
 * fill the session, and each "m=" opens a new media section that takes the "c=" and "a=" lines
 * after it. A section starts with the session address known at that point, which a "c=" inside the
 * section replaces. The getters only read this result.
 */
package ipc.sdk.sdp;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Reads the SDP body of a camera's answer to INVITE (RFC 4566 lines "type=value"). Lines that
 * are not understood are skipped, so a malformed body gives empty fields, never an exception.
 */
public class SdpParser {
	private final SessionDescription session = new SessionDescription();

	public SdpParser(String sdp) {
		MediaDescription current = null;
		// Accepts both CRLF and bare LF line ends.
		for (String line : sdp.split("\r?\n")) {
			line = line.trim();
			// Needs a type letter followed by '=', so "v" or "x:1" are skipped; the value after
			// '=' may be empty.
			if (line.length() < 2 || line.charAt(1) != '=') {
				continue;
			}
			String value = line.substring(2).trim();
			switch (line.charAt(0)) {
			case 'o': {
				// o=<username> <sess-id> <sess-version> <nettype> <addrtype> <address>
				String[] fields = value.split("\\s+");
				if (fields.length > 1) {
					session.sessionId = fields[1];
				}
				break;
			}
			case 'c': {
				// c=IN IP4 <address>
				String[] fields = value.split("\\s+");
				// The last field is the address, so "c=IN IP4 a" gives "a"; an empty value gives
				// an empty string.
				String address = fields[fields.length - 1];
				if (current != null) {
					current.ip = address;
				} else {
					session.ip = address;
				}
				break;
			}
			case 'm': {
				// m=<media> <port> <proto> <fmt>
				String[] fields = value.split("\\s+");
				current = new MediaDescription();
				current.type = fields[0];
				current.port = fields.length > 1 ? fields[1] : null;
				// Once any "m=" is seen, later "c=" lines go to the current section, never to the
				// session.
				current.ip = session.ip;
				session.media.add(current);
				break;
			}
			case 'a': {
				// An attribute without ':' gets an empty value; "a=framerate:25" gives the name
				// framerate and the value 25.
				int colon = value.indexOf(':');
				String name = colon < 0 ? value : value.substring(0, colon);
				String attr = colon < 0 ? "" : value.substring(colon + 1).trim();
				if (current == null) {
					// A repeated session attribute name keeps only its last value.
					session.attributes.put(name, attr);
				} else {
					setMediaAttribute(current, name, attr);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	private static void setMediaAttribute(MediaDescription media, String name, String value) {
		// Names match ignoring case; other attributes are dropped.
		if (name.equalsIgnoreCase("rtpmap")) {
			// rtpmap:<payload type> <encoding name>/<clock rate>
			if (media.rtpmapFormat == null) {
				String[] fields = value.split("\\s+", 2);
				if (fields.length > 1) {
					media.rtpmapFormat = fields[1].split("/")[0];
				}
			}
		} else if (name.equalsIgnoreCase("enable")) {
			media.isEnable = value;
		} else if (name.equalsIgnoreCase("framerate")) {
			media.frameRate = value;
		} else if (name.equalsIgnoreCase("quality")) {
			media.quality = value;
		} else if (name.equalsIgnoreCase("framesize")) {
			media.frameSize = value;
		}
	}

	public String getSessionId() {
		return session.sessionId;
	}

	/** A session-level attribute as name and value, or null when the body has none by that name. */
	public Map.Entry<String, String> getSessionAttribute(String name) {
		String value = session.attributes.get(name);
		return value == null ? null : new AbstractMap.SimpleEntry<>(name, value);
	}

	/** The first media section of that type (audio, video), or null. */
	public MediaDescription getMediaDescription(String type) {
		for (MediaDescription media : session.media) {
			// Type matches ignoring case, and the first matching section wins.
			if (media.type.equalsIgnoreCase(type)) {
				return media;
			}
		}
		return null;
	}
}
