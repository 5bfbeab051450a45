/*
 * A SIP client layer built on the JAIN SIP stack over UDP. It builds REGISTER, INVITE, INFO,
 * MESSAGE, ACK and BYE requests from SipParameters and receives answers through the SipListener
 * callbacks. It answers digest challenges by resending the remembered request and copies the SDP
 * answer into cameraPara. After each 200 OK to an INVITE it schedules a timed re-INVITE that keeps
 * the session up. The static prevPara, prevContent and prevResponse carry the last REGISTER or
 * INVITE and the last 407 between sends, callbacks and Timer tasks. Callers construct the layer,
 * set a message processor before traffic starts, send a REGISTER or INVITE before sendBye, and end
 * with deinit.
 */
package ipc.sdk.sip;

import gov.nist.javax.sip.header.ProxyAuthenticate;
import gov.nist.javax.sip.header.WWWAuthenticate;

import ipc.sdk.connection.CameraSetting;
import ipc.sdk.connection.TermDevice;
import ipc.sdk.sdp.MediaDescription;
import ipc.sdk.sdp.SdpParser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TooManyListenersException;

import javax.sdp.SdpFactory;
import javax.sdp.SdpParseException;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.PeerUnavailableException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.TransportNotSupportedException;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.SubjectHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import sIP.NetTools;

/**
 * The constructor registers this object as its own SipListener, so responses, requests, timeouts
 * and I/O errors come into the process methods, while Timer tasks call sendMessage from the
 * Timer's thread.
 */
public class SipLayer implements SipListener {
	/**
	 * Goes into the Max-Forwards header of every request built by sendMessage.
	 */
	private static final int MAX_FORWARD = 70;
	/**
	 * A null display name leaves the From, To, Contact and Route addresses as bare URIs.
	 */
	private static final String FROM_NAME_DISPLAY = null;
	private static final String TO_NAME_DISPLAY = null;
	private static final String CONTACT_NAME_DISPLAY = null;
	private static final String AUTHENTICATE_HEADER = "WWW-Authenticate";
	private static final String PROXY_AUTHENTICATE_HEADER = "Proxy-Authenticate";
	private static final String SCHEME_DIGEST_HEADER = "Digest";
	/**
	 * Stays false until the first 200 OK to an INVITE, which picks processInvite(1); later INVITE
	 * answers give processInvite(2). A 200 OK to BYE and sendBye set it back to false.
	 */
	private boolean isReInvite = false;
	/**
	 * Status code of the latest response. sendMessage reads it to decide whether an ACK carries a
	 * Route header or a Contact header.
	 */
	private int responseStatus = 0;
	/** when send reinvite and bye */
	private static SipParameters prevPara;
	/**
	 * Body of the last REGISTER or INVITE, resent with the challenge answer and with each
	 * re-INVITE; static, so shared by every instance.
	 */
	private static String prevContent;
	private Dialog dialog;
	private boolean isBye; // bye
	private SipProcessorInterface messageProcessor;
	public CameraSetting cameraPara = new CameraSetting();
	/**
	 * Once set, each header is added to every later request, and authHeader wins when both are
	 * set. authHeader is cleared by a 200 OK to REGISTER or BYE, and proxyAuthHeader only by a 200
	 * OK to BYE.
	 */
	AuthorizationHeader authHeader;
	ProxyAuthorizationHeader proxyAuthHeader;
	/**
	 * The last 407 answer to an INVITE. INFO, MESSAGE and BYE answer its challenge again under
	 * their own method names.
	 */
	private static Response prevResponse;
	/**
	 * Runs both the delayed authenticated INVITE and the refresh re-INVITE. sendBye and deinit
	 * cancel it.
	 */
	private Timer reInviteTimer = new Timer();
	/**
	 * Put in the Expires header of every request except ACK.
	 */
	private static final int EXPIRES_TIME = 100;
	private static final String INVITE_SUBJECT = "Call from Android";
	/** Protocol */
	private static final String UDP = "udp";
	/**
	 * Delay from a 200 OK to an INVITE until the next re-INVITE. The answer to that re-INVITE
	 * schedules another, so refreshes repeat roughly every 58 s plus the round trip.
	 */
	private static final int REINVITE_INTERVAL_IN_MS = 58000;
	/**
	 * The From tag is fixed for each instance. sendMessage gives each request but an ACK a new Via
	 * branch.
	 */
	private String sipTag = NetTools.genRandomString(5);
	/**
	 * z9hG4bK is the RFC 3261 magic cookie that marks a branch as globally unique.
	 */
	private String sipBranch = "z9hG4bK" + NetTools.genRandomString(4);

	private SipFactory sipFactory; // Used to access the SIP API.
	private SipStack sipStack; // The SIP stack.
	private ListeningPoint udpListener; // UDP listening point.
	private SipProvider sipProvider;
	private HeaderFactory headerFactory; // Used to create SIP headers.
	private AddressFactory addressFactory; // Used to create SIP URIs.
	private MessageFactory messageFactory; // Used to create request and/or response object.

	public String dstAudioIp;
	public int dstAudioPort;
	public String dstVideoIp;
	public int dstVideoPort;
	public int frameRate;

	/**
	 * Binds the stack to ip and opens a UDP listening point on ip:port; a failure, such as the
	 * port already being in use, is thrown to the caller.
	 */
	public SipLayer(final String username, final String ip, final int port)
			throws PeerUnavailableException, TransportNotSupportedException,
			InvalidArgumentException, ObjectInUseException,
			TooManyListenersException {

		// Create the sip factory.
		sipFactory = SipFactory.getInstance();

		// Set the stack name.
		Properties properties = new Properties();

		// A stack name is required by the factory; getHost later reads this IP address back from
		// the stack for the Via header.
		properties.setProperty("javax.sip.STACK_NAME", "IPC");
		properties.setProperty("javax.sip.IP_ADDRESS", ip);

		// Create the stack.
		sipStack = sipFactory.createSipStack(properties);

		// Create the header factory.
		headerFactory = sipFactory.createHeaderFactory();

		// Create the address factory.
		addressFactory = sipFactory.createAddressFactory();

		// Create the message factory.
		messageFactory = sipFactory.createMessageFactory();

		// Create the UDP listening point.
		udpListener = sipStack.createListeningPoint(ip, port, UDP);

		// Create the sip provider.
		sipProvider = sipStack.createSipProvider(udpListener);
		// From here on the stack calls the process methods, which use messageProcessor, so
		// setMessageProcessor must come before any request is sent.
		sipProvider.addSipListener(this);
	}

	public void setMessageProcessor(SipProcessorInterface newMessageProcessor) {
		messageProcessor = newMessageProcessor;
	}

	/**
	 * @param para
	 *            request parameters
	 * @param message
	 *            Request body if necessary, such as xml format device
	 *            information or location info
	 * @throws ParseException
	 * @throws InvalidArgumentException
	 * @throws SipException
	 */
	public void sendMessage(SipParameters para, String message)
			throws ParseException, InvalidArgumentException, SipException {
		SipURI requestURI = addressFactory.createSipURI(para.toName, para.toIp + ":" + para.toPort);

		// create from header
		SipURI from = addressFactory.createSipURI(para.fromName, para.fromIp + ":" + para.fromPort);
		Address fromNameAddress = addressFactory.createAddress(from);
		fromNameAddress.setDisplayName(FROM_NAME_DISPLAY);
		// The From tag is the instance's fixed sipTag, and the To header gets no tag.
		FromHeader fromHeader = headerFactory.createFromHeader(fromNameAddress,
				sipTag);
		// create to header
		SipURI toAddress = addressFactory.createSipURI(para.toName, para.toIp + ":" + para.toPort);
		Address toNameAddress = addressFactory.createAddress(toAddress);
		toNameAddress.setDisplayName(TO_NAME_DISPLAY);
		ToHeader toHeader = headerFactory.createToHeader(toNameAddress, null);

		// The ACK of a challenge keeps the branch of the INVITE it answers (RFC 3261 17.1.1.3).
		if (!para.requestType.equalsIgnoreCase("ACK")) {
			sipBranch = "z9hG4bK" + NetTools.genRandomString(4);
		}
		ArrayList<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();
		ViaHeader viaHeader = headerFactory.createViaHeader(getHost(),
				getPort(), UDP, sipBranch);
		// The empty rport parameter asks the server to put the source port it saw into its answer
		// (RFC 3581).
		viaHeader.setRPort();
		viaHeaders.add(viaHeader);

		// Create a new CallId header.
		CallIdHeader callIdHeader = sipProvider.getNewCallId();
		// Challenge handlers copy the server's Call-ID into prevPara.callId, so resent requests
		// stay in the challenged call; otherwise the provider's fresh Call-ID is used.
		if (para.callId != null)
			callIdHeader.setCallId(para.callId);

		// The post-increment mutates the caller's object: cSeq 5 goes out as CSeq 5 and leaves
		// para.cSeq at 6. Because prevPara is the same object, resends and re-INVITEs keep
		// counting up.
		CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(para.cSeq++,
				para.requestType);
		MaxForwardsHeader maxForwards = headerFactory
				.createMaxForwardsHeader(MAX_FORWARD);

		Request request = messageFactory.createRequest(requestURI,
				para.requestType, callIdHeader, cSeqHeader, fromHeader,
				toHeader, viaHeaders, maxForwards);

		Address contactAddress = null;
		// responseStatus is whatever response came last, so only an ACK sent right after a 407 is
		// routed through route*. Every other request, including an ACK sent after a different
		// response, carries a Contact built from con*.
		if (para.requestType.equalsIgnoreCase("ACK") && responseStatus == 407) { // ACK to a proxy challenge
			SipURI routeURI = addressFactory.createSipURI(para.routeName, para.routeIp);
			routeURI.setPort(para.routePort);
			contactAddress = addressFactory.createAddress(routeURI);
			contactAddress.setDisplayName(CONTACT_NAME_DISPLAY);
			RouteHeader routeHeader = headerFactory.createRouteHeader(contactAddress);
			request.addHeader(routeHeader);
		} else {
			SipURI contactURI = addressFactory.createSipURI(para.conName,
					para.conIp);
			contactURI.setPort(para.conPort);
			contactAddress = addressFactory.createAddress(contactURI);
			contactAddress.setDisplayName(CONTACT_NAME_DISPLAY);
			ContactHeader contactHeader = headerFactory
					.createContactHeader(contactAddress);
			request.addHeader(contactHeader);
		}

		if (!para.requestType.equalsIgnoreCase("ACK")) {
			ExpiresHeader expireHeader = headerFactory.createExpiresHeader(EXPIRES_TIME);
			request.addHeader(expireHeader);
		}

		// The digest hashes the method name, so INFO and MESSAGE recompute proxyAuthHeader from
		// the stored 407 before the header is attached below.
		if (para.requestType.equals("INFO")) {
			generateProxyAuthResponse(prevResponse, "INFO");
		} else if (para.requestType.equals("MESSAGE")) {
			generateProxyAuthResponse(prevResponse, "MESSAGE");
		}

		// At most one authorization header is attached, and the REGISTER answer takes precedence.
		if (authHeader != null) { // For REGISTER method
			request.addHeader(authHeader);
		} else if (proxyAuthHeader != null) {
			request.addHeader(proxyAuthHeader);
		}

		// Extensions for self defined INVITE request.
		if (para.requestType.equalsIgnoreCase("INVITE")) {
			SubjectHeader subjectHeader = headerFactory.createSubjectHeader(INVITE_SUBJECT);
			request.addHeader(subjectHeader);

			// Localmode and Nattype are custom headers copied from para for INVITEs only.
			Header localModeHeader = headerFactory.createHeader(
					"Localmode", para.localMode);
			request.addHeader(localModeHeader);
			Header natTypeHeader = headerFactory.createHeader(
					"Nattype", String.valueOf(para.natType));
			request.addHeader(natTypeHeader);
		}

		// Add the content
		if (message != null) {
			ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader(para.contentType1, para.contentType2);
			request.setContent(message, contentTypeHeader);
		}
		// Remember REGISTER/INVITE so they can be resent after a challenge or as re-INVITE
		if (para.requestType.equalsIgnoreCase("REGISTER") || para.requestType.equalsIgnoreCase("INVITE")) {
			// The same object is kept, not a copy, so this class's later changes to prevPara
			// (requestType, callId, cSeq, content types) also reach the caller's object.
			prevPara = para;
			prevContent = message;
		}

		sipProvider.sendRequest(request);
	}

	/**
	 * @param evt
	 *            response parameters
	 */
	public void processResponse(ResponseEvent evt) {
		// Records the status code and dialog, then dispatches first on status code and then on the
		// CSeq method. Only 200, 401 and 407 are acted on.
		Response response = evt.getResponse();
		// Stored before dispatch so the ACK sent for a 407 below sees 407 and takes the Route
		// branch.
		responseStatus = response.getStatusCode();
		dialog = evt.getDialog();

		CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);

		switch (responseStatus) {
		case Response.OK:
			// The answer goes by its own CSeq method, so a refresh re-INVITE answered while an INFO
			// or MESSAGE is pending is not taken for that request's answer.
			if (cseq.getMethod().equalsIgnoreCase(Request.REGISTER)) {
				authHeader = null;

				if (!isBye) {
					// A REGISTER success is reported as processInvite(0).
					messageProcessor.processInvite(0);
				}
			} else if (cseq.getMethod().equalsIgnoreCase(Request.INVITE)) {
				// The ACK goes out before the SDP is read and the processor is told. sendReInvite
				// sits outside this try, so a refresh is scheduled even when the ACK fails.
				try {
					
					// Send ACK request.
					Request ackRequest = dialog.createAck(cseq.getSeqNumber());
					dialog.sendAck(ackRequest);
					
					// Parse SDP information in the INVITE response.
					parseAnswerSdp(response);
					if (!isReInvite) {
						isReInvite = true;
						messageProcessor.processInvite(1);
					} else {
						messageProcessor.processInvite(2);
					}
				} catch (InvalidArgumentException e) {
					e.printStackTrace();
				} catch (SipException e) {
					e.printStackTrace();
				}
				
				// Send ReINVITE
				sendReInvite();
			} else if (cseq.getMethod().equalsIgnoreCase(Request.INFO)) {
				// INFO success with no body reports (true, null). Otherwise the body, decoded with
				// the platform charset, is parsed as XML for a single value; any parse error
				// reports (false, null).
				byte[] resByte = response.getRawContent();
				if (resByte == null) {
					messageProcessor.processInfo(true, null);
					break;
				}
				String responseStr = new String(resByte);
				XmlParser xmlParser = new XmlParser();
				String value;
				try {
					xmlParser.parse(responseStr);
					value = xmlParser.getValue();
				} catch (Exception e) {
					messageProcessor.processInfo(false, null);
					break;
				}
				messageProcessor.processInfo(true, value);
			} else if (cseq.getMethod().equalsIgnoreCase(Request.MESSAGE)) {
				// Same handling as INFO, but the XML yields a list of values passed to
				// processMessage.
				byte[] resByte = response.getRawContent();
				if (resByte == null) {
					messageProcessor.processMessage(true, null);
					break;
				}
				String responseStr = new String(resByte);
				XmlParser xmlParser = new XmlParser();
				List<String> value;
				try {
					xmlParser.parse(responseStr);
					value = xmlParser.getValueList();
				} catch (Exception e) {
					messageProcessor.processMessage(false, null);
					break;
				}
				messageProcessor.processMessage(true, value);
			} else if (cseq.getMethod().equalsIgnoreCase(Request.BYE)) {
				// A completed BYE drops both digest answers, so a new call starts unchallenged,
				// and the next INVITE success counts as the first again.
				authHeader = null;
				proxyAuthHeader = null;
				isReInvite = false;
				messageProcessor.processBye();
			}
			break;
		case Response.UNAUTHORIZED:
			// 401 is answered only when the remembered request is a REGISTER: the authorization
			// header is built, then the same prevPara is resent with a new branch, the next CSeq
			// and the server's Call-ID.
			if (prevPara.requestType.equals(Request.REGISTER)) {
				generateAuthResponse(response);
				try {
					sendMessage(prevPara, prevContent);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (InvalidArgumentException e) {
					e.printStackTrace();
				} catch (SipException e) {
					e.printStackTrace();
				}
			}
			break;
		case Response.PROXY_AUTHENTICATION_REQUIRED: // #407
			if (prevPara.requestType.equals(Request.INVITE)) {
				// Kept so that later INFO, MESSAGE and BYE requests can answer this same proxy
				// challenge.
				prevResponse = response;
				/**
				 * send ACK request
				 */
				prevPara.requestType = Request.ACK;
				// The ACK for the 407 goes out with the challenged INVITE's Call-ID and CSeq, and
				// sendMessage then leaves prevPara.cSeq one higher. The INVITE that sendInviteAuth
				// resends two seconds later carries that next CSeq.
				prevPara.callId = ((CallIdHeader) response.getHeader(CallIdHeader.NAME)).getCallId();
				prevPara.cSeq = cseq.getSeqNumber();
				try {
					sendMessage(prevPara, null);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (InvalidArgumentException e) {
					e.printStackTrace();
				} catch (SipException e) {
					e.printStackTrace();
				}

				// The ACK has already gone out with whatever proxyAuthHeader held before; only now
				// is the header rebuilt for INVITE, ready for the resend scheduled next.
				generateProxyAuthResponse(response, "INVITE");
				sendInviteAuth();
			}
			break;
		}
	}

	/**
	 * Copies the SDP answer into cameraPara. Without a body nothing changes, and most fields keep
	 * their old values unless the SDP supplies a valid one.
	 */
	private void parseAnswerSdp(Response response) {

		byte[] resByte = response.getRawContent();
		if (resByte == null) {
			return;
		}
		String resStr = new String(resByte);
		SdpParser sdpParser = new SdpParser(resStr);

		if (sdpParser.getSessionAttribute("Video-Security-Info") != null) {
			cameraPara.encryption = sdpParser.getSessionAttribute(
					"Video-Security-Info").getValue();
		}
		// The SDP session id is passed to the static TermDevice state.
		TermDevice.setSessionId(sdpParser.getSessionId());

		// --------Audio
		MediaDescription audioSdp = sdpParser
				.getMediaDescription("audio");
		if (audioSdp != null) {
			cameraPara.dstAudioIp = audioSdp.ip;
			if (isInteger(audioSdp.port)) {
				cameraPara.dstAudioPort = Integer.parseInt(audioSdp.port);
			}
			// Audio counts as open only when the flag is exactly "1"; a missing or other value
			// closes it.
			if (audioSdp.isEnable != null && audioSdp.isEnable.equals("1")) {
				cameraPara.audioIsOpen = true;
			} else {
				cameraPara.audioIsOpen = false;
			}
		}
		// --------Video
		MediaDescription videoSdp = sdpParser
				.getMediaDescription("video");
		if (videoSdp == null) {
			return;
		}
		cameraPara.dstVideoIp = videoSdp.ip;
		if (isInteger(videoSdp.port)) {
			cameraPara.dstVideoPort = Integer.parseInt(videoSdp.port);
		}
		if (isInteger(videoSdp.frameRate)) {
			cameraPara.framerate = Integer.parseInt(videoSdp.frameRate);
		}
		if (isInteger(videoSdp.quality)) {
			cameraPara.visualEffect = Integer.parseInt(videoSdp.quality);
		}
		// Frame size is given as "width-height"
		String[] sizeArr = videoSdp.frameSize != null ? videoSdp.frameSize.split("-") : null;
		// "640-480" gives width 640 and height 480. A value like "640x480" splits into one part,
		// so the 320x240 default is used and the origin width and height keep their old values.
		if (sizeArr != null && sizeArr.length >= 2
				&& isInteger(sizeArr[0]) && isInteger(sizeArr[1])) {
			int width = Integer.valueOf(sizeArr[0]); // the original size of video
			int height = Integer.valueOf(sizeArr[1]);
			cameraPara.videoOriginWidth = width;
			cameraPara.videoWidth = width;
			cameraPara.videoOriginHeight = height;
			cameraPara.videoHeight = height;
		} else {
			cameraPara.videoWidth = 320;
			cameraPara.videoHeight = 240;
		}

		// The test is true when the format is a substring of "MPEG-4", for example "MPEG-4" or
		// "MPEG". Something like "H264" selects H.264 instead.
		if (videoSdp.rtpmapFormat != null && "MPEG-4".indexOf(videoSdp.rtpmapFormat) != -1) {
			cameraPara.videoCompressFormat = CameraSetting.VIDEO_COMPRESS_FORMAT_MPEG4;
		} else {
			cameraPara.videoCompressFormat = CameraSetting.VIDEO_COMPRESS_FORMAT_H264;
		}
	}

	/**
	 * Returns false for null or any text Integer.parseInt rejects, so bad SDP numbers leave fields
	 * unchanged instead of throwing.
	 */
	private static boolean isInteger(String value) {
		if (value == null) {
			return false;
		}
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private void sendInviteAuth() {
		TimerTask inviteAuthTask = new TimerTask() {
			@Override
			public void run() {
				// The 407 handler left requestType as ACK, so it is set back before the INVITE is
				// resent with the saved body and new proxy answer.
				prevPara.requestType = Request.INVITE;
				try {
					sendMessage(prevPara, prevContent);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (InvalidArgumentException e) {
					e.printStackTrace();
				} catch (SipException e) {
					e.printStackTrace();
				}

			}
		};
		// The authenticated INVITE is sent two seconds after the ACK for the 407, on the layer's
		// re-INVITE Timer.
		reInviteTimer.schedule(inviteAuthTask, 2000);
	}

	/**
	 * Schedules one re-INVITE of prevPara, forced to an application/sdp body. prevPara's monitor
	 * is held while it is changed and sent.
	 */
	private void sendReInvite() {
		TimerTask reInviteTask = new TimerTask() {
			@Override
			public void run() {
				try {
					synchronized (prevPara) {
						prevPara.requestType = Request.INVITE;
						prevPara.contentType1 = "application";
						prevPara.contentType2 = "sdp";
						sendMessage(prevPara, prevContent);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (InvalidArgumentException e) {
					e.printStackTrace();
				} catch (SipException e) {
					e.printStackTrace();
				}
			}
		};
		// One-shot task; the chain continues only when the answer to this re-INVITE schedules the
		// next one.
		reInviteTimer.schedule(reInviteTask, REINVITE_INTERVAL_IN_MS);
	}

	/**
	 * Reuses prevPara as a BYE in the same call, with a proxy answer recomputed for BYE from the
	 * stored 407, then stops pending re-INVITEs.
	 */
	public void sendBye() {
		prevPara.requestType = "BYE";
		generateProxyAuthResponse(prevResponse, "BYE");
		try {
			sendMessage(prevPara, null);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}

		// A cancelled java.util.Timer rejects new tasks with IllegalStateException, so a fresh
		// Timer is needed for the next call's scheduling.
		reInviteTimer.cancel();
		reInviteTimer = new Timer();
		isReInvite = false;
	}

	/**
	 * Answer the WWW-Authenticate challenge of the incoming response to get
	 * the authorization header
	 * 
	 * @param response
	 *            Response object of incoming response
	 */
	private void generateAuthResponse(Response response) {

		// Takes the 401's Call-ID, so the retried REGISTER stays in the challenged call.
		prevPara.callId = ((CallIdHeader) response.getHeader(CallIdHeader.NAME))
				.getCallId();
		WWWAuthenticate wwwAuth = (WWWAuthenticate) response
				.getHeader(AUTHENTICATE_HEADER);
		String nonce = wwwAuth.getNonce();
		String cNonce = wwwAuth.getCNonce();
		String realm = wwwAuth.getRealm();
		String method = Request.REGISTER;
		String alg = wwwAuth.getAlgorithm();

		try {
			DigestClientAuthenticationMethod digest = new DigestClientAuthenticationMethod();
			digest.initialize(realm, prevPara.userName, "sip:"
					+ prevPara.fromIp + ":" + prevPara.fromPort, nonce,
					prevPara.password, method, cNonce, alg);

			// Any exception here is only printed, and processResponse still resends the REGISTER
			// afterwards.
			String authResponse = digest.generateResponse();

			// Add the challenge answer
			authHeader = headerFactory
					.createAuthorizationHeader(SCHEME_DIGEST_HEADER);

			authHeader.setUsername(prevPara.userName);
			authHeader.setRealm(realm);

			// Set the nonce from the WWW-Authenticate header
			authHeader.setNonce(nonce);
			authHeader.setResponse(authResponse);
			authHeader.setAlgorithm(alg);

			// Must match the digest URI passed to initialize above, since the server recomputes
			// the hash with the URI in this header.
			URI authURI = addressFactory.createURI("sip:" + prevPara.fromIp
					+ ":" + prevPara.fromPort);
			authHeader.setURI(authURI);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void generateProxyAuthResponse(Response response, String method) {
		// Each call resets prevPara.callId to the challenge's Call-ID, even when it runs for an
		// INFO or MESSAGE built from other parameters.
		prevPara.callId = ((CallIdHeader) response.getHeader(CallIdHeader.NAME))
				.getCallId();
		ProxyAuthenticate proxyAuth = (ProxyAuthenticate) response
				.getHeader(PROXY_AUTHENTICATE_HEADER);
		String nonce = proxyAuth.getNonce();
		String cNonce = proxyAuth.getCNonce();
		String realm = proxyAuth.getRealm();
		String alg = proxyAuth.getAlgorithm();
		try {
			DigestClientAuthenticationMethod digest = new DigestClientAuthenticationMethod();
			digest.initialize(realm, prevPara.userName, "sip:"
					+ prevPara.fromIp + ":" + prevPara.fromPort, nonce,
					prevPara.password, method, cNonce, alg);

			String authResponse = digest.generateResponse();

			// Add the challenge answer
			proxyAuthHeader = headerFactory
					.createProxyAuthorizationHeader(SCHEME_DIGEST_HEADER);

			proxyAuthHeader.setUsername(prevPara.userName);
			proxyAuthHeader.setRealm(realm);
			// Set the nonce from the Proxy-Authenticate header
			proxyAuthHeader.setNonce(nonce);
			proxyAuthHeader.setResponse(authResponse);
			proxyAuthHeader.setAlgorithm(alg);

			URI authURI = addressFactory.createURI("sip:" + prevPara.fromIp
					+ ":" + prevPara.fromPort);
			// Same URI as the one hashed above, for the same reason as in generateAuthResponse.
			proxyAuthHeader.setURI(authURI);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only an incoming BYE is acted on, reported as processError(null); no response is sent to it
	 * here, and other requests are ignored.
	 */
	public void processRequest(RequestEvent evt) {
		Request req = evt.getRequest();

		if (req.getMethod().equals(Request.BYE)) {
			messageProcessor.processError(null);
		}
	}

	/**
	 * A stack timeout is reported to the processor as a text error.
	 */
	public void processTimeout(TimeoutEvent evt) {
		messageProcessor.processError("Previous message not sent: timeout");
	}

	public void processIOException(IOExceptionEvent evt) {
		messageProcessor.processError("Previous message not sent: I/O Exception");
	}

	/**
	 * Dialog and transaction endings need no action in this layer.
	 */
	public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
	}

	public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
	}

	public String getHost() {
		// The stack's bound IP, written into each Via header.
		return sipStack.getIPAddress();
	}

	public int getPort() {
		// The constructor creates one listening point, so index 0 is the UDP port used in the Via
		// header.
		return sipProvider.getListeningPoints()[0].getPort();
	}

	public void deinit() throws SipOperationException {
		// Detaches and deletes the listening point and provider, cancels the Timer, stops the
		// stack, then resets the factory so a later constructor can build a new stack.
		try {
			sipProvider.removeListeningPoint(udpListener);
			sipProvider.removeSipListener(this);
			sipStack.deleteListeningPoint(udpListener);
			sipStack.deleteSipProvider(sipProvider);
			reInviteTimer.cancel();
			sipStack.stop();
			sipFactory.resetFactory();
		} catch (ObjectInUseException e) {
			// Any in-use error during teardown surfaces as SIP_DEINIT_FAILED.
			throw new SipOperationException(SipOperationException.SIP_DEINIT_FAILED);
		}
	}

	/**
	 * Demonstration routine: parses a built-in 200 OK text with the MessageFactory and prints the
	 * message and its SDP body; no layer state changes.
	 */
	public void sdpParser() throws ParseException, SdpParseException {
		// #1 Sample SIP response with an SDP body
		String response = "SIP/2.0 200 OK\r\n"
				+ "CSeq: 1 INVITE\r\n"
				+ "From: <sip:0000100200000c@p25dr;user=TIA-P25-SU>;tag=397\r\n"
				+ "To: <sip:00001002000022@p25dr;user=TIA-P25-SU>;tag=466\r\n"
				+ "Via: SIP/2.0/UDP 01.002.00001.p25dr;branch=z9hG4bK7d2479f1f7d746f315664fb5d0e85d08"
				+ ",SIP/2.0/UDP 02.002.00001.p25dr;branch=z9hG4bKa10f04383e3d8e8dbf3f6d06f6bb6880\r\n"
				+ "Call-ID: c6a12ddad0ddc1946d9f443c884a7768@127.0.0.1\r\n"
				+ "Record-Route: <sip:03.002.00001.p25dr;lr>,<sip:01.002.00001.p25dr;lr>\r\n"
				+ "Contact: <sip:04.002.00001.p25dr;user=TIA-P25-SU>\r\n"
				+ "Timestamp: 1154567665687\r\n"
				+ "Content-Type: application/sdp;level=1\r\n"
				+ "Content-Length: 145\r\n"
				+ "\r\n"
				+ "v=0\r\n"
				+ "o=- 30576 0 in ip4 127.0.0.1\r\n"
				+ "s=tia-p25-sutosucall\r\n"
				+ "c=in ip4 127.0.0.1\r\n"
				+ "t=0 0\r\n"
				+ "m=audio 12230 rtp/avp 100\r\n"
				+ "a=rtpmap:100 x-tia-p25-imbe/8000\r\n";

		// #2 parses the text into a Response with the MessageFactory
		Response sipResponse = messageFactory.createResponse(response);
		System.out.println("Parsed SIP Response is :\n" + sipResponse);
		// #3 gets the content and returns it as byte array
		byte[] contentBytes = sipResponse.getRawContent();
		// The body is decoded with the platform charset; createSessionDescription throws
		// SdpParseException if it is not valid SDP.
		String contentString = new String(contentBytes);
		SdpFactory sdpFactory = SdpFactory.getInstance();
		javax.sdp.SessionDescription sd = sdpFactory
				.createSessionDescription(contentString);
		System.out.println("Parsed Content is :\n" + sd.toString());
	}
}
