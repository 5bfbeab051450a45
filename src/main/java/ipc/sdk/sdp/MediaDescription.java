/*
 * Plain data holder filled by SdpParser, one per "m=" line; callers read its public fields
 * directly.
 */
package ipc.sdk.sdp;

/**
 * One media section ("m=" line and the lines under it) of a camera's SDP answer. Values stay as
 * text; a field the answer does not give is null.
 */
public class MediaDescription {
	/** Media type of the "m=" line: audio or video */
	public String type;
	/** Address of the section's "c=" line, else the session's */
	public String ip;
	/**
	 * Port of the "m=" line as text; null when that line has no second field.
	 */
	public String port;
	/** Encoding name of the first "a=rtpmap:", for example H264 or MPEG-4 */
	public String rtpmapFormat;
	/** a=enable: "1" when the camera sends this media */
	public String isEnable;
	/** a=framerate */
	public String frameRate;
	/** a=quality */
	public String quality;
	/** a=framesize, as "width-height" */
	public String frameSize;
}
