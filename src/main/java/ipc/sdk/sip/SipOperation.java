/*
 * Builds SIP request bodies for a camera session and hands them to a SipLayer, which does the
 * sending. The setters fill one shared SipParameters object. init creates the layer and passes it
 * the processor given to the constructor, so init must run before any request or getCameraSetting.
 * Each request method sets the request type and, for INFO and MESSAGE, the content type. It then
 * builds a body string and passes it to sendRequest, which sends it from a new thread.
 */
package ipc.sdk.sip;

import globalconfig.GlobalConfig;

import ipc.sdk.connection.CameraSetting;

import java.text.ParseException;
import java.util.List;

import javax.sip.InvalidArgumentException;
import javax.sip.SipException;

import sIP.NetTools;

public class SipOperation {
	/**
	 * Null until init succeeds and again after deInit; getCameraSetting and deInit dereference it,
	 * so they need a prior init.
	 */
	private SipLayer sipLayer = null;
	/**
	 * Every setter writes into this one object, and sendRequest passes it to the layer as is.
	 */
	private SipParameters sipPara = new SipParameters();
	private SipProcessorInterface msgProcessor;
	
	public SipOperation(SipProcessorInterface processor) {
		msgProcessor = processor;
	}
	
	public CameraSetting getCameraSetting() {
		return sipLayer.cameraPara;
	}
	
	private void setRequestType(String type) {
		sipPara.requestType = type;
	}
	
	public void setFrom(String fromName, String fromIp, int fromPort) {
		sipPara.fromName = fromName;
		sipPara.fromIp = fromIp;
		sipPara.fromPort = fromPort;
	}
	
	public void setTo(String toName, String toIp, int toPort) {
		sipPara.toName = toName;
		sipPara.toIp = toIp;
		sipPara.toPort = toPort;
	}

	
	public void setContact(String conName, String conIp, int conPort) {
		sipPara.conName = conName;
		sipPara.conIp = conIp;
		sipPara.conPort = conPort;
	}
	
	public void setRoute(String routeName, String routeIp, int routePort) {
		sipPara.routeName = routeName;
		sipPara.routeIp = routeIp;
		sipPara.routePort = routePort;
	}
	
	public void setAccount(String userName, String password) {
		sipPara.userName = userName;
		sipPara.password = password;
	}
	
	public void setCallId(String callId) {
		sipPara.callId = callId;
	}
	
	public void setCSeq(int cSeq) {
		sipPara.cSeq = cSeq;
	}
	
	public void setLocalMode(String mode) {
		sipPara.localMode = mode;
	}
	
	public void setNatType(int type) {
		sipPara.natType = type;
	}
	
	public void setContentType(String type1, String type2) {
		sipPara.contentType1 = type1;
		sipPara.contentType2 = type2;
	}
	
	/**
	 * Replaces the whole object, so the reuse check in init then compares against the new
	 * from-values.
	 */
	public void setParameters(SipParameters para) {
		sipPara = para;
	}
	
	/**
	 * Keeps the current layer only when name, ip and port equal the stored from-values, not the
	 * arguments of the last init. Any other case tears down the old layer and builds a new one. If
	 * construction fails, sipLayer stays null and the error becomes SIP_INIT_FAILED.
	 */
	public void init(String name, String ip, int port) throws SipOperationException {
		if (null != sipLayer) {
			if ((name.compareTo(sipPara.fromName) == 0) && (ip.compareTo(sipPara.fromIp) == 0) && (port == sipPara.fromPort)) {
				return;
			}
			deInit();
		}
		try {
			sipLayer = new SipLayer(name, ip, port);
			sipLayer.setMessageProcessor(msgProcessor);
		} catch (Exception e) {
			throw new SipOperationException(SipOperationException.SIP_INIT_FAILED);
		}
	}
	
	/**
	 * Clearing the field makes the next init build a fresh layer instead of comparing against a
	 * dead one.
	 */
	public void deInit() throws SipOperationException {
		sipLayer.deinit();
		sipLayer = null;
	}
	
	public void register() {
		setRequestType("REGISTER");
		// natType is read when this runs, so setNatType has to come before register.
		String xmlTxt = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<ipcam>\n" +
				"<OEMID>" + GlobalConfig.clientOEMID + "</OEMID>\n" +
				"<DeviceType>2</DeviceType>\n" +
				"<SubType>2</SubType>" +
				"<nat>" + sipPara.natType + "</nat>\n" +
				"</ipcam>";
		sendRequest(xmlTxt);
	}
	
	public void invite(String ip, int audioPort, String serverIp, int videoPort) {
		setRequestType("INVITE");
		// SDP body: audio goes to ip:audioPort as payload 8 (PCMA at 8000 Hz), and video to
		// serverIp:videoPort as payload 97 (MPEG-4, 90000 Hz clock). conIp, callId, localMode and
		// natType come from earlier setters, and each call adds a new 16-character random string.
		String xmlTxt = "v=0\r\n" +
				"o=lt_sip 0 0 IN IP4 " + sipPara.conIp + "\r\n" +
				"s=conversation\r\n" +
				"c=IN IP4 " + ip + "\r\n" +
				"t=0 0\r\n" +
				"a=Link-ID:" + sipPara.callId + "\r\n" +
				"a=Netmode:Normal\r\n" +
				"a=Localmode:" + sipPara.localMode + "\r\n" +
				"a=Nattype:" + sipPara.natType + "\r\n" +
				"a=Video-Security-Info:1&" + NetTools.genRandomString(16) + "\r\n" +
				"m=audio " + audioPort + " RTP/AVP 8\r\n" +
				"c=IN IP4 " + ip + "\r\n" +
				"a=rtpmap:8 PCMA/8000\r\n" +
				"m=video " + videoPort + " RTP/AVP 97\r\n" +
				"c=IN IP4 " + serverIp + "\r\n" +
				"a=rtpmap:97 MPEG-4/90000\r\n" +
				"a=framesize:320-240\r\n" +
				"a=framerate:15\r\n";
		sendRequest(xmlTxt);
	}
	
	public void bye() {
		// Goes straight to the layer instead of through sendRequest, so it runs on the caller's
		// thread and does nothing before init.
		if (null != sipLayer) {
			sipLayer.sendBye();
		}
	}
	
	public void info(String method, String name, String action, String speed, String step, String value) {
		setRequestType("INFO");
		setContentType("text", "xml");
		String xmlTxt = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
				"<ipcam>\n" +
				"<operation>\n" +
				"<method>" + method + "</method>\n" +
				"<name>" + name + "</name>\n";
		// params appears only if at least one of the four is non-null. Its children always come in
		// the order action, value, speed, step, whatever the argument order. For example, info(m,
		// n, null, "5", null, null) yields params holding only speed 5.
		if ((null != action) || (null != value) || (null != speed) || (null != step)) {
			xmlTxt += "<params>\n";
			if (action != null) {
				xmlTxt += "<action>" + action + "</action>\n";
			}
			if (value != null) {
				xmlTxt += "<value>" + value + "</value>\n";
			}
			if (speed != null) {
				xmlTxt += "<speed>" + speed + "</speed>\n";
			}
			if (step != null) {
				xmlTxt += "<step>" + step + "</step>\n";
			}
			xmlTxt += "</params>\n";
		}
		xmlTxt += "</operation>\n" +
				"</ipcam>\n";
		sendRequest(xmlTxt);
	}
	
	public void message(List<String> keyList, List<String> valueList) {
		setRequestType("MESSAGE");
		setContentType("text", "xml");
		String xmlTxt = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
				"<ipcam>\n" +
				"<operation>\n";
		// A null valueList gives a get listing only entries. Otherwise it is a set, and valueList
		// needs at least keyList's size or get(i) throws.
		if (null == valueList) {
			xmlTxt += "<method>get</method>\n";
		} else {
			xmlTxt += "<method>set</method>\n";
		}
		xmlTxt += "<name>config</name>\n" +
				"<params>\n" +
				"<charset></charset>\n";
		for (int i = 0; i < keyList.size(); i++) {
			// IDs start at 1 so each value pairs with its entry. Keys [a, b] with values [x, y]
			// give entry 1 a, value 1 x, entry 2 b, value 2 y.
			xmlTxt += "<entry ID=\"" + (i + 1) + "\">" + keyList.get(i) + "</entry>\n";
			if (null != valueList) {
				xmlTxt += "<value ID=\"" + (i + 1) + "\">" + valueList.get(i) + "</value>\n";
			}
		}
		xmlTxt += "</params>\n" +
				"</operation>\n" +
				"</ipcam>\n";
		sendRequest(xmlTxt);
	}
	
	/**
	 * Sends on a new thread and returns at once; the layer, the request type and the content type
	 * are taken now, so a later request or deInit does not change what is sent. Send errors are
	 * only printed.
	 */
	public void sendRequest(final String xmlTxt) {
		final SipLayer layer = sipLayer;
		final SipParameters para = sipPara;
		// These three are copied now because the next request may overwrite them in the shared
		// object before this thread runs.
		final String requestType = para.requestType, contentType1 = para.contentType1, contentType2 = para.contentType2;
		new Thread() {
            @Override
            public void run() {
            	try {
            		// Locking para while restoring the copied fields keeps concurrent sends from
            		// mixing their types. Other fields are still read live.
            		synchronized (para) {
            			para.requestType = requestType;
            			para.contentType1 = contentType1;
            			para.contentType2 = contentType2;
            			layer.sendMessage(para, xmlTxt);
            		}
            	} catch (ParseException e) {
    				e.printStackTrace();
    			} catch (InvalidArgumentException e) {
    				e.printStackTrace();
    			} catch (SipException e) {
    				e.printStackTrace();
    			}
            }
        }.start();
	}
}
