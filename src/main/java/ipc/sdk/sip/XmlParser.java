/*
 * Parses an XML reply string with SAX and copies the element texts into four record objects, a few
 * string fields and a list, which callers then read through the getters. parse strips line breaks,
 * builds a namespace-aware reader whose entity resolver returns empty input, and runs the inner
 * handler over the string. The handler tracks only which kind of element is open: startElement
 * maps the tag name to a state, characters copies the text gathered so far into the field or
 * fields for that state, and endElement clears the state. Results live on the XmlParser instance,
 * so the getters only mean something after parse has run, and parse never resets them between
 * calls.
 */
package ipc.sdk.sip;

import ipc.sdk.connection.DeviceInfo;
import ipc.sdk.connection.LocalAttribute;
import ipc.sdk.connection.WifiConfigInfo;
import ipc.sdk.connection.WlanConfigInfo;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance collects the results of all its parse calls. The handler is an inner class so that
 * it can write straight into these fields.
 */
public class XmlParser {

	/**
	 * Filled from the device identity and network elements. getLocalAttribute returns this same
	 * object, so a caller holding it sees the changes made by later parse calls.
	 */
	private LocalAttribute localAttribute = new LocalAttribute();
	/**
	 * Receives the Wi-Fi setting elements (enable, security, password, addressing and DNS values),
	 * plus mac and essid, whose text is also copied into other records.
	 */
	private WifiConfigInfo wifiConfigInfo = new WifiConfigInfo();
	/**
	 * Receives essid, last, and the encryption, key management and link quality elements.
	 */
	private WlanConfigInfo wlanConfigInfo = new WlanConfigInfo();
	/**
	 * Receives model, OEM id, manufacturer and password, which are shared with other records, plus
	 * the firmware version, transport, server, user and filename elements.
	 */
	private DeviceInfo deviceInfo = new DeviceInfo();
	/**
	 * Text of the most recent time element. It stays null until a reply contains one.
	 */
	private String time;
	
	/**
	 * Text of the most recent result element, null until one has been parsed.
	 */
	private String result;
	private String reboot;
	/**
	 * Text of the most recent value element; valueList holds all of them.
	 */
	private String value;
	/**
	 * Gains one entry for each value element that has text, across every parse call on this
	 * instance, since parse never clears it.
	 */
	private List<String> valueList = new ArrayList<String>();
	
	public XmlParser() {
	}
	
	/**
	 * Returns the live object, not a copy, so its fields reflect every parse call made so far.
	 */
	public LocalAttribute getLocalAttribute(){
		return localAttribute;
	}
	
	public WifiConfigInfo getWifiConfigInfo(){
		return wifiConfigInfo;
	}
	
	public WlanConfigInfo getWlanConfigInfo(){
		return wlanConfigInfo;
	}
	
	public DeviceInfo getDeviceInfo(){
		return deviceInfo;
	}
	
	public String getTime(){
		return time;
	}
	
	public String getResult(){
		return result;
	}
	
	public String getValue(){
		return value;
	}
	
	/**
	 * Returns the internal list itself, with entries in document order.
	 */
	public List<String> getValueList(){
		return valueList;
	}
	
	/**
	 * Tracks the open element and routes its text to a field. A closing tag ends the state, so text
	 * between elements is dropped.
	 */
	class XmlHandler extends DefaultHandler {
		/*XML state*/
		private static final int STATE_NAME = 3;
		/**
		 * States are plain ints that are only compared with each other. startElement picks a state
		 * from the tag name and characters picks the target field from the state, so a new element
		 * needs a TAG, a STATE, a branch in startElement and a case in characters.
		 */
		private static final int STATE_SN = 4;
		private static final int STATE_MAC = 5;
		
		private static final int STATE_MODEL = 6;
		private static final int STATE_HARDVERSION = 7;
		private static final int STATE_CURRENTVERSION = 8;
		private static final int STATE_FACTORYVERSION = 9;
		private static final int STATE_INTVERSION = 10;
		private static final int STATE_OEMID = 11;
		
		private static final int STATE_MANUFACTURER = 12;
		private static final int STATE_CUSTOM = 13;
		private static final int STATE_ETHIP = 14;
		private static final int STATE_ETHMASK = 15;
		private static final int STATE_ETHFLAGS = 16;
		private static final int STATE_WIFIIP = 17;
		private static final int STATE_WIFIMASK = 18;
		private static final int STATE_WIFIFLAGS = 19;
		
		private static final int STATE_ESSID = 20;
		private static final int STATE_PORT = 21;
		private static final int STATE_RTP = 22;
		private static final int STATE_NETSTATUS = 23;
		private static final int STATE_MODE = 24;
		
		private static final int STATE_RESULT = 25;
		private static final int STATE_REBOOT = 26;
		
		private static final int STATE_ENABLE = 27;
		private static final int STATE_SECURITY_OPTION = 28;
		private static final int STATE_WEP_AUTH = 29;
		
		private static final int STATE_PASSWORD = 30;
		private static final int STATE_RTSCTS = 31;
		private static final int STATE_FRAGMENT = 32;
		private static final int STATE_BITRATE = 33;
		private static final int STATE_IP_STATIC = 34;
		private static final int STATE_IP_ADDR = 35;
		private static final int STATE_NET_MASK = 36;
		private static final int STATE_DEFAULT_GATEWAY = 37;
		private static final int STATE_DNS_STATIC = 38;
		private static final int STATE_DNS1 = 39;
		private static final int STATE_DNS2 = 40;
		private static final int STATE_DHC_PUP_TIME = 41;
		
		private static final int STATE_CURRENT_TIME = 42;
		private static final int STATE_TIME = 43;
		private static final int STATE_LAST = 44;
		private static final int STATE_ENCRYPTION_ENABLE = 45;
		private static final int STATE_WPA_ENABLE = 46;
		private static final int STATE_WPA2_ENABLE = 47;
		private static final int STATE_KEY_MANAGEMENT_PROTOCOL = 48;
		private static final int STATE_LINK_QUALITY = 49;
		private static final int STATE_CURRENT_FIRMWARE_VERSION = 50;
		private static final int STATE_LATEST_FIRMWARE_VERSION = 51;
		private static final int STATE_TRANSPORT = 52;
		private static final int STATE_SERVER = 53;
		private static final int STATE_USER = 54;
		private static final int STATE_FILENAME = 55;
		
		/**
		 * Tags are matched against localName exactly, case included. Only model and manufacturer
		 * use equalsIgnoreCase, so "Model" is recognised but "Name" is not.
		 */
		private static final String TAG_NAME = "name";
		private static final String TAG_SN = "sn";
		private static final String TAG_MAC = "mac";
		private static final String TAG_MODEL = "model";
		private static final String TAG_HARD_VERSION = "hardversion";
		private static final String TAG_CURRENT_VERSION = "currentversion";
		private static final String TAG_FACTORY_VERSION = "factoryversion";
		private static final String TAG_INT_VERSION = "intversion";
		private static final String TAG_OEMID = "oemid";
		private static final String TAG_MANUFACTURER = "manufacturer";
		private static final String TAG_CUSTOM = "custom";
		private static final String TAG_ETH_IP = "ethip";
		private static final String TAG_ETH_MASK = "ethmask";
		private static final String TAG_ETH_FLAGS = "ethflags";
		private static final String TAG_WIFI_IP = "wifiip";
		private static final String TAG_WIFI_MASK = "wifimask";
		private static final String TAG_WIFI_FLAGS = "wififlags";
		private static final String TAG_ESSID = "essid";
		private static final String TAG_PORT = "port";
		private static final String TAG_RTP = "rtp";
		private static final String TAG_NET_STATUS = "netstatus";
		private static final String TAG_MODE = "mode";
		private static final String TAG_RESULT = "result";
		private static final String TAG_REBOOT = "reboot";
		private static final String TAG_ENABLE = "enable";
		private static final String TAG_SECURITY_OPTION = "securityoption";
		private static final String TAG_WEP_AUTH = "wepauth";
		private static final String TAG_PASSWORD = "password";
		private static final String TAG_RTSCTS = "rtscts";
		private static final String TAG_FRAGMENT = "fragment";
		private static final String TAG_BITRATE = "bitrate";
		
		private static final String TAG_IP_STATIC = "ipstatic";
		private static final String TAG_IP_ADDR = "ipaddr";
		private static final String TAG_NET_MASK = "netmask";
		private static final String TAG_DEFAULT_GATEWAY = "defaultgateway";
		private static final String TAG_DNS_STATIC = "dnsstatic";
		private static final String TAG_DNS1 = "dns1";
		private static final String TAG_DNS2 = "dns2";
		private static final String TAG_DHC_PUP_TIME = "dhcpuptime";
		private static final String TAG_CURRENT_TIME = "currenttime";
		private static final String TAG_TIME = "time";
		private static final String TAG_LAST = "last";
		
		/**
		 * These tags are mixed case and must appear in the reply with exactly this casing.
		 */
		private static final String TAG_ENCRYPTION_ENABLE = "bEncryptionEnable";
		private static final String TAG_WPA_ENABLE = "bWpaEnable";
		private static final String TAG_WPA2_ENABLE = "bWpa2Enable";
		private static final String TAG_KEY_MANAGEMENT_PROTOCOL = "keyManagementProtocol";
		private static final String TAG_LINK_QUALITY = "linkQuality";
		
		private static final String TAG_CURRENT_FIRMWARE_VERSION = "CurrentFirmwareVersion";
		private static final String TAG_LATEST_FIRMWARE_VERSION = "LatestFirmwareVersion";
		private static final String TAG_TRANSPORT = "Transport";
		private static final String TAG_SERVER = "Server";
		private static final String TAG_USER = "User";
		private static final String TAG_FILENAME = "Filename";
		
		/**
		 * The value state works like the others, except that characters also records each value
		 * element in valueList.
		 */
		private static final int STATE_VALUE = 1;
		private static final String TAG_VALUE = "value";
		
		/*	formal variable	*/
		private int currentState = -1;		
		/** The element's text so far, as SAX may hand it over in several chunks. */
		private StringBuilder text = new StringBuilder();
		
		/**
		 * No setup is needed here, because parse builds a new handler, with a fresh state and
		 * buffer, for each call.
		 */
		@Override
		public void startDocument() throws SAXException {
			
		}

		/**
		 * Nothing is flushed here, because characters has already written every field as its text
		 * arrived.
		 */
		@Override
		public void endDocument() throws SAXException {
		}

		/**
		 * Compares the tag name with the known tags in order and takes the first match. An unknown
		 * tag sets the state to -1, so its text is ignored even when it sits inside a known
		 * element.
		 */
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Clearing the buffer here starts each element with empty text, so text from one
			// element never carries into the next. It is also what lets characters tell an
			// element's first chunk from a later one.
			text.setLength(0);
			if (localName.equals(TAG_NAME))
			{
				currentState = STATE_NAME;
			}
			else if (localName.equals(TAG_SN))
			{
				currentState = STATE_SN;
			}
			else if (localName.equals(TAG_MAC))
			{
				currentState = STATE_MAC;
			}
			else if (localName.equalsIgnoreCase(TAG_MODEL))
			{
				// Case-insensitive, so both model and Model select this state.
				currentState = STATE_MODEL;
			}
			else if (localName.equals(TAG_HARD_VERSION))
			{
				currentState = STATE_HARDVERSION;
			}
			else if (localName.equals(TAG_CURRENT_VERSION))
			{
				currentState = STATE_CURRENTVERSION;
			}
			else if (localName.equals(TAG_FACTORY_VERSION))
			{
				currentState = STATE_FACTORYVERSION;
			}
			else if (localName.equals(TAG_INT_VERSION))
			{
				currentState = STATE_INTVERSION;
			}
			else if (localName.equals(TAG_OEMID))
			{
				currentState = STATE_OEMID;
			}
			else if (localName.equalsIgnoreCase(TAG_MANUFACTURER))
			{
				// Case-insensitive like model, so Manufacturer also matches.
				currentState = STATE_MANUFACTURER;
			}
			else if (localName.equals(TAG_CUSTOM))
			{
				currentState = STATE_CUSTOM;
			}
			else if (localName.equals(TAG_ETH_IP))
			{
				currentState = STATE_ETHIP;
			}
			else if (localName.equals(TAG_ETH_MASK))
			{
				currentState = STATE_ETHMASK;
			}
			else if (localName.equals(TAG_ETH_FLAGS))
			{
				currentState = STATE_ETHFLAGS;
			}
			else if (localName.equals(TAG_WIFI_IP))
			{
				currentState = STATE_WIFIIP;
			}
			else if (localName.equals(TAG_WIFI_MASK))
			{
				currentState = STATE_WIFIMASK;
			}
			else if (localName.equals(TAG_WIFI_FLAGS))
			{
				currentState = STATE_WIFIFLAGS;
			}
			else if (localName.equals(TAG_ESSID))
			{
				currentState = STATE_ESSID;
			}
			else if (localName.equals(TAG_PORT))
			{
				currentState = STATE_PORT;
			}
			else if (localName.equals(TAG_RTP))
			{
				currentState = STATE_RTP;
			}
			else if (localName.equals(TAG_NET_STATUS))
			{
				currentState = STATE_NETSTATUS;
			}
			else if (localName.equals(TAG_MODE))
			{
				currentState = STATE_MODE;
			}
			else if (localName.equals(TAG_RESULT))
			{
				// The result text goes to the parser's own field rather than to a record.
				currentState = STATE_RESULT;
			}	
			else if (localName.equals(TAG_REBOOT))
			{
				currentState = STATE_REBOOT;
			}
			else if (localName.equals(TAG_ENABLE))
			{
				currentState = STATE_ENABLE;
			}
			else if (localName.equals(TAG_SECURITY_OPTION))
			{
				currentState = STATE_SECURITY_OPTION;
			}
			else if (localName.equals(TAG_WEP_AUTH))
			{
				currentState = STATE_WEP_AUTH;
			}
			else if (localName.equals(TAG_PASSWORD))
			{
				currentState = STATE_PASSWORD;
			}
			else if (localName.equals(TAG_RTSCTS))
			{
				currentState = STATE_RTSCTS;
			}
			else if (localName.equals(TAG_FRAGMENT))
			{
				currentState = STATE_FRAGMENT;
			}
			else if (localName.equals(TAG_BITRATE))
			{
				currentState = STATE_BITRATE;
			}
			else if (localName.equals(TAG_IP_STATIC))
			{
				currentState = STATE_IP_STATIC;
			}
			else if (localName.equals(TAG_IP_ADDR))
			{
				currentState = STATE_IP_ADDR;
			}
			else if (localName.equals(TAG_NET_MASK))
			{
				currentState = STATE_NET_MASK;
			}
			else if (localName.equals(TAG_DEFAULT_GATEWAY))
			{
				currentState = STATE_DEFAULT_GATEWAY;
			}
			else if (localName.equals(TAG_DNS_STATIC))
			{
				currentState = STATE_DNS_STATIC;
			}
			else if (localName.equals(TAG_DNS1))
			{
				currentState = STATE_DNS1;
			}
			else if (localName.equals(TAG_DNS2))
			{
				currentState = STATE_DNS2;
			}
			else if (localName.equals(TAG_DHC_PUP_TIME))
			{
				currentState = STATE_DHC_PUP_TIME;
			}
			else if (localName.equals(TAG_CURRENT_TIME))
			{
				currentState = STATE_CURRENT_TIME;
			}
			else if (localName.equals(TAG_ENCRYPTION_ENABLE))
			{
				currentState = STATE_ENCRYPTION_ENABLE;
			}
			else if (localName.equals(TAG_WPA_ENABLE))
			{
				currentState = STATE_WPA_ENABLE;
			}
			else if (localName.equals(TAG_WPA2_ENABLE))
			{
				currentState = STATE_WPA2_ENABLE;
			}
			else if (localName.equals(TAG_KEY_MANAGEMENT_PROTOCOL))
			{
				currentState = STATE_KEY_MANAGEMENT_PROTOCOL;
			}
			else if (localName.equals(TAG_LINK_QUALITY))
			{
				currentState = STATE_LINK_QUALITY;
			}
			else if (localName.equals(TAG_CURRENT_FIRMWARE_VERSION))
			{
				currentState = STATE_CURRENT_FIRMWARE_VERSION;
			}
			else if (localName.equals(TAG_LATEST_FIRMWARE_VERSION))
			{
				currentState = STATE_LATEST_FIRMWARE_VERSION;
			}
			else if (localName.equals(TAG_TRANSPORT))
			{
				currentState = STATE_TRANSPORT;
			}
			else if (localName.equals(TAG_SERVER))
			{
				currentState = STATE_SERVER;
			}
			else if (localName.equals(TAG_USER))
			{
				currentState = STATE_USER;
			}
			else if (localName.equals(TAG_FILENAME))
			{
				currentState = STATE_FILENAME;
			}
			else if (localName.equals(TAG_TIME))
			{
				currentState = STATE_TIME;
			}
			else if (localName.equals(TAG_LAST))
			{
				currentState = STATE_LAST;
			}
			else if (localName.equals(TAG_VALUE))
			{
				currentState = STATE_VALUE;
			}
			else
			{
				// The value -1 matches no case in characters, so the element's text goes into the
				// buffer but is stored nowhere.
				currentState = -1;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Any closing tag clears the state, not just the one that matches the open element.
			currentState = -1;
		}

		/**
		 * SAX may hand the text of one element over in several calls. Each case below assigns the
		 * element's text so far, so a field ends up with all of it. A value element keeps one list
		 * entry.
		 */
		@Override
		public void characters(char[] ch, int start, int length)
		throws SAXException {
			String valueStr = text.append(ch, start, length).toString();
			// The value -1 and any state without a case here store nothing.
			switch (currentState){
			case STATE_NAME:
				localAttribute.name = valueStr;
				break;
			case STATE_SN:
				localAttribute.sn = valueStr;
				break;
			case STATE_MAC:
				// The same mac text fills both the attribute record and the Wi-Fi record.
				localAttribute.mac = valueStr;
				wifiConfigInfo.mac = valueStr;
				break;
			case STATE_MODEL:
				// The model text also goes to deviceInfo, so either getter sees it.
				localAttribute.model = valueStr;
				deviceInfo.model = valueStr;
				break;
			case STATE_HARDVERSION:
				localAttribute.hardVersion = valueStr;
				break;
			case STATE_CURRENTVERSION:
				localAttribute.currentVersion = valueStr;
				break;
			case STATE_FACTORYVERSION:
				localAttribute.factoryVersion = valueStr;
				break;
			case STATE_INTVERSION:
				localAttribute.intVersion = valueStr;
				break;
			case STATE_OEMID:
				localAttribute.OEMID = valueStr;
				deviceInfo.OEMID = valueStr;
				break;
			case STATE_MANUFACTURER:
				localAttribute.manufacturer = valueStr;
				deviceInfo.manufacturer = valueStr;
				break;
			case STATE_CUSTOM:
				localAttribute.custom = valueStr;
				break;
			case STATE_ETHIP:
				localAttribute.ethIP = valueStr;
				break;
			case STATE_ETHMASK:
				localAttribute.ethMask = valueStr;
				break;
			case STATE_ETHFLAGS:
				localAttribute.ethFlags = valueStr;
				break;
			case STATE_WIFIIP:
				localAttribute.wifiIP = valueStr;
				break;
			case STATE_WIFIMASK:
				localAttribute.wifiMask = valueStr;
				break;
			case STATE_WIFIFLAGS:
				localAttribute.wifiFlags = valueStr;
				break;
			case STATE_ESSID:
				// The essid text is copied into all three records that carry an essid.
				localAttribute.ESSID = valueStr;
				wifiConfigInfo.essid = valueStr;
				wlanConfigInfo.essid = valueStr;
				break;
			case STATE_PORT:
				localAttribute.port = valueStr;
				break;
			case STATE_RTP:
				localAttribute.rtp = valueStr;
				break;
			case STATE_NETSTATUS:
				localAttribute.netStatus = valueStr;
				break;
			case STATE_MODE:
				localAttribute.mode = valueStr;
				break;
			case STATE_RESULT:
				result = valueStr;
				break;
			case STATE_ENABLE:
				wifiConfigInfo.enable = valueStr;
				break;
			case STATE_SECURITY_OPTION:
				wifiConfigInfo.securityOption = valueStr;
				break;
			case STATE_WEP_AUTH:
				wifiConfigInfo.wepAuth = valueStr;
				break;
			case STATE_PASSWORD:
				// The password text fills both the Wi-Fi record and the device record.
				wifiConfigInfo.password = valueStr;
				deviceInfo.password = valueStr;
				break;
			case STATE_RTSCTS:
				wifiConfigInfo.rtscts = valueStr;
				break;
			case STATE_FRAGMENT:
				wifiConfigInfo.fragment = valueStr;
				break;
			case STATE_BITRATE:
				wifiConfigInfo.bitrate = valueStr;
				break;
			case STATE_IP_STATIC:
				wifiConfigInfo.ipStatic = valueStr;
				break;
			case STATE_IP_ADDR:
				wifiConfigInfo.ipAddr = valueStr;
				break;
			case STATE_NET_MASK:
				wifiConfigInfo.netMask = valueStr;
				break;
			case STATE_DEFAULT_GATEWAY:
				wifiConfigInfo.defaultGateway = valueStr;
				break;
			case STATE_DNS_STATIC:
				wifiConfigInfo.dnsStatic = valueStr;
				break;
			case STATE_DNS1:
				wifiConfigInfo.dns1 = valueStr;
				break;
			case STATE_DNS2:
				wifiConfigInfo.dns2 = valueStr;
				break;
			case STATE_DHC_PUP_TIME:
				wifiConfigInfo.dhcPupTime = valueStr;
				break;
			case STATE_CURRENT_TIME:
				wifiConfigInfo.currentTime = valueStr;
				break;
			case STATE_TIME:
				time = valueStr;
				break;
			case STATE_LAST:
				wlanConfigInfo.last = valueStr;
				break;
			case STATE_ENCRYPTION_ENABLE:
				wlanConfigInfo.bEncryptionEnable = valueStr;
				break;
			case STATE_WPA_ENABLE:
				wlanConfigInfo.bWpaEnable = valueStr;
				break;
			case STATE_WPA2_ENABLE:
				wlanConfigInfo.bWpa2Enable = valueStr;
				break;
			case STATE_KEY_MANAGEMENT_PROTOCOL:
				wlanConfigInfo.keyManagement = valueStr;
				break;
			case STATE_LINK_QUALITY:
				wlanConfigInfo.linkQuality = valueStr;
				break;
			case STATE_CURRENT_FIRMWARE_VERSION:
				// The firmware version elements fill deviceInfo, while the lowercase
				// currentversion element fills localAttribute instead.
				deviceInfo.currentVersion = valueStr;
				break;
			case STATE_LATEST_FIRMWARE_VERSION:
				deviceInfo.latestVersion = valueStr;
				break;
			case STATE_TRANSPORT:
				deviceInfo.transport = valueStr;
				break;
			case STATE_SERVER:
				deviceInfo.server = valueStr;
				break;
			case STATE_USER:
				deviceInfo.user = valueStr;
				break;
			case STATE_FILENAME:
				deviceInfo.filename = valueStr;
				break;
			// value keeps only the latest element's text, while valueList keeps them all. For
			// example, two value elements "a" and "b" leave value as "b" and the list as [a, b].
			case STATE_VALUE:
				value = valueStr;
				// The buffer is longer than this chunk only on the second or later chunk of the
				// same element, because startElement cleared it. In that case the entry added by
				// the first chunk is overwritten rather than a new one added. For text split as
				// "ab" then "cd", the first call sees 2 equal to 2 and adds "ab"; the second sees
				// 4 greater than 2 and sets the last entry to "abcd".
				if (text.length() > length) {
					valueList.set(valueList.size() - 1, value);
				} else {
					// First chunk of a value element. An empty element such as <value/> causes no
					// characters call, so it adds no entry.
					valueList.add(value);
				}
				break;
			}
		}
	
	}
	
	/**
	 * Runs a synchronous SAX pass over resultStr; when it returns, every recognised element has
	 * been written into this instance's fields. A parse error surfaces as a SAXException, and
	 * fields written before the error keep their values. A null argument fails at the String copy
	 * with a NullPointerException.
	 */
	public void parse(String resultStr) throws ParserConfigurationException, SAXException, IOException{
		//取掉xml文档中的换行回车
		String parseStr = new String(resultStr);
		// Line breaks are removed; text between elements is dropped in any case, since a closing
		// tag ends the state.
		parseStr = parseStr.replaceAll("\n", "");
		// Carriage returns are removed too, so CRLF line ends disappear completely. Line breaks
		// inside element text, such as in a multi-line value, are removed as well.
		parseStr = parseStr.replaceAll("\r", "");
		
		// A fresh factory and parser are built on each call, so calls share nothing but this
		// instance's result fields.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The handler matches on localName, which the parser reports only when namespace aware.
		factory.setNamespaceAware(true);
		// Throws ParserConfigurationException if the factory cannot provide a parser with the
		// requested settings, and the caller has to handle it.
		SAXParser parser = factory.newSAXParser();
		// The handler and resolver are set on the XMLReader rather than passed to SAXParser.parse,
		// which is why the reader is fetched here.
		XMLReader reader = parser.getXMLReader();
		// external entities resolve to nothing, so device replies cannot pull in outside content
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		// Each new handler starts with state -1 and an empty buffer, while its writes still land
		// in this parser's fields.
		XmlHandler handler = new XmlHandler();
		// Only a content handler is registered, so fatal parse errors come back from reader.parse
		// as a SAXException.
		reader.setContentHandler(handler);
		// The text is read as characters, so no charset stands between the reply and the parser.
		InputSource is  = new InputSource(new StringReader(parseStr));
		// Blocks until the whole string has been read; all handler callbacks run on this thread
		// before the call returns.
		reader.parse(is);
	}

}
