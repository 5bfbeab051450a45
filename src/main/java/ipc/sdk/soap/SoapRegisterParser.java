/*
 * Parses an XML answer with a namespace-aware SAX parser and stores the trimmed text of each
 * direct child of the WSResponse element in a name-to-text map. Deeper elements go to the
 * startField and endField hooks, which subclasses can override. parse resets the map and the flag
 * before it starts, so one instance can parse several answers in turn; getErrorCode reads the map
 * from the last parse. An answer without a WSResponse element raises SoapParseException.
 */
package ipc.sdk.soap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the plain fields of the account service's answer envelope
 * (&lt;WSResponse&gt;&lt;ErrorCode&gt;0&lt;/ErrorCode&gt;...&lt;/WSResponse&gt;), as answered to
 * registration, password claims and device changes.
 */
public class SoapRegisterParser {
	/**
	 * Direct children of WSResponse, by local name. If a name appears twice, the later value
	 * replaces the earlier one.
	 */
	protected final Map<String, String> fields = new HashMap<>();
	/**
	 * Goes true at the first WSResponse start tag and is never cleared during a parse; parse
	 * checks it at the end.
	 */
	private boolean inResponse;

	public void parse(String xml) throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException, SoapParseException {
		fields.clear();
		inResponse = false;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), new DefaultHandler() {
			private final StringBuilder text = new StringBuilder();
			private int depth;

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				// The match is on the local name, so a prefixed WSResponse also counts. depth
				// counts from it, so its direct children sit at depth 1.
				if (localName.equals("WSResponse")) {
					inResponse = true;
					depth = 0;
				} else if (inResponse) {
					depth++;
					startField(localName);
				}
				// The text is cleared on every start and every end tag, so a value holds only the
				// text after its last child tag: <A>x<B>y</B>z</A> gives B "y" and A "z".
				text.setLength(0);
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				text.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				if (localName.equals("WSResponse")) {
					return;
				}
				if (inResponse) {
					String value = text.toString().trim();
					// Only depth 1 is a direct child of WSResponse; anything deeper goes to
					// endField with the same trimmed text.
					if (depth == 1) {
						fields.put(localName, value);
					} else {
						endField(localName, value);
					}
					// Moves back to the parent's level, so a sibling that opens next is counted at
					// the same depth.
					depth--;
				}
				text.setLength(0);
			}
		});
		// The flag is only set by a WSResponse start tag, so reaching here means the answer had no
		// such element.
		if (!inResponse) {
			throw new SoapParseException("no WSResponse in the answer");
		}
	}

	/** A nested element opens; the register answer has none. */
	protected void startField(String name) {
	}

	/** A nested element closes with its text. */
	protected void endField(String name, String value) {
	}

	/**
	 * Null when the answer had no direct ErrorCode child or no parse has run; otherwise the
	 * trimmed text, such as "0".
	 */
	public String getErrorCode() {
		return fields.get("ErrorCode");
	}
}
