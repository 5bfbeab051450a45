/*
 * Runs one parse through a private subclass of SoapRegisterParser that also collects one field map
 * per Device element. Only a parse whose error code is "0" replaces the stored session fields and
 * device list. After a failure the getters still return the previous answer, and before any parse
 * they return null or zero. Devices are looked up by list index for their own fields and by
 * EquipNo for server fields.
 */
package ipc.sdk.soap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Reads the account service's answer to login and to the device list query: the session id and
 * one &lt;Device&gt; per camera in &lt;DeviceList&gt;, with its name, number, platform,
 * firmware, online state, OEMID, SIP account and SIP/STUN servers.
 */
public class SoapParser {
	private List<Map<String, String>> devices = new ArrayList<>();
	private Map<String, String> fields = new HashMap<>();

	/**
	 * @throws SoapException when the answer carries a non-zero error code
	 */
	public void parse(String xml) throws IOException, SAXException, ParserConfigurationException, SoapException {
		DeviceListParser parser = new DeviceListParser();
		try {
			parser.parse(xml);
		} catch (SoapParseException e) {
			// Callers see any answer of the wrong shape as a SAXException carrying the same
			// message.
			throw new SAXException(e.getMessage());
		}
		String errorCode = parser.getErrorCode();
		// A missing error code is an error too, giving a SoapException with a null code.
		if (errorCode == null || !errorCode.equals("0")) {
			throw new SoapException(errorCode);
		}
		// Results are swapped in only after the code check passes.
		fields = parser.fields;
		devices = parser.devices;
	}

	/** Collects each &lt;Device&gt;'s fields, in the order of the list. */
	private static class DeviceListParser extends SoapRegisterParser {
		private final List<Map<String, String>> devices = new ArrayList<>();
		private Map<String, String> device;

		@Override
		protected void startField(String name) {
			// Each Device element opens a new map, which the field ends that follow fill.
			if (name.equals("Device")) {
				device = new HashMap<>();
				devices.add(device);
			}
		}

		@Override
		protected void endField(String name, String value) {
			// Fields before the first Device aren't stored here, and the Device element's own end
			// is skipped. The map stays current after its Device closes, until the next one opens.
			if (device != null && !name.equals("Device")) {
				device.put(name, value);
			}
		}
	}

	public String getSessionId() {
		return fields.get("SessionID");
	}

	public int getDeviceAmount() {
		return devices.size();
	}

	private String field(int index, String name) {
		// An out-of-range index gives null instead of throwing, so deviceIsOnline is false for it.
		return index >= 0 && index < devices.size() ? devices.get(index).get(name) : null;
	}

	private String fieldOf(String equipNo, String name) {
		for (Map<String, String> d : devices) {
			// EquipNo matches ignoring case, and the first match wins; a null number finds
			// nothing.
			if (equipNo != null && equipNo.equalsIgnoreCase(d.get("EquipNo"))) {
				return d.get(name);
			}
		}
		return null;
	}

	public String getDeviceName(int index) {
		return field(index, "DeviceName");
	}

	public String getDeviceNumber(int index) {
		return field(index, "EquipNo");
	}

	public String getDevicePlatform(int index) {
		return field(index, "Platform");
	}

	public String getDeviceFirmwareVersion(int index) {
		return field(index, "FirmwareVersion");
	}

	public boolean deviceIsOnline(int index) {
		// Only the exact text "1" counts as online.
		return "1".equals(field(index, "Online"));
	}

	public String getOEMID(int index) {
		return field(index, "OEMID");
	}

	public String getDeviceAccount(int index) {
		return field(index, "SipAccount");
	}

	public String getSipServerIp(String equipNo) {
		return fieldOf(equipNo, "SipServerIP");
	}

	public String getSipServerPort(String equipNo) {
		return fieldOf(equipNo, "SipServerPort");
	}

	public String getSipServerDomain(String equipNo) {
		return fieldOf(equipNo, "SipServerDomain");
	}

	public String getSipServerName(String equipNo) {
		return fieldOf(equipNo, "SipServerName");
	}

	public String getStunServerIp(String equipNo) {
		return fieldOf(equipNo, "StunServerIP");
	}

	public String getStunServerPort(String equipNo) {
		return fieldOf(equipNo, "StunServerPort");
	}
}
