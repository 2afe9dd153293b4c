// Stand-in for ksoap2-android (not served), written over the real kxml2.
package org.ksoap2;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * Stand-in for ksoap2-android's SoapEnvelope (ksoap2-android is not served here), written over the
 * real kxml2. It writes a SOAP 1.1 envelope (soap:Header with the headerOut elements, soap:Body
 * with bodyOut) and reads a reply's Body into bodyIn, a SoapFault when the Body holds soap:Fault.
 */
public class SoapEnvelope {

    /** SOAP 1.1. */
    public static final int VER11 = 110;

    /** The SOAP 1.1 envelope namespace. */
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** Elements written into soap:Header. */
    public Element[] headerOut;
    /** What soap:Body held in the reply. */
    public Object bodyIn;
    /** What soap:Body holds in the request. */
    public Object bodyOut;

    /** Only SOAP 1.1 is written, whatever the version. */
    public SoapEnvelope(int version) {
    }

    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("soap", ENV);
        writer.startTag(ENV, "Envelope");
        writer.startTag(ENV, "Header");
        if (headerOut != null) {
            for (Element header : headerOut) {
                header.write(writer);
            }
        }
        writer.endTag(ENV, "Header");
        writer.startTag(ENV, "Body");
        writeBody(writer);
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
    }

    /**
     * Writes bodyOut, here a kdom element. SoapSerializationEnvelope writes a SoapObject instead.
     */
    public void writeBody(XmlSerializer writer) throws IOException {
        if (bodyOut != null) {
            ((Element) bodyOut).write(writer);
        }
    }

    /**
     * Reads the envelope the parser is at the start of. A soap:Fault in the Body becomes a
     * SoapFault in bodyIn; anything else goes to parseBody.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        Element envelope = new Element().createElement(ENV, "Envelope");
        envelope.parse(parser);

        Element body = null;
        for (int i = 0; i < envelope.getChildCount(); i++) {
            if (envelope.getType(i) == Node.ELEMENT && ENV.equals(envelope.getElement(i).getNamespace())
                    && "Body".equals(envelope.getElement(i).getName())) {
                body = envelope.getElement(i);
            }
        }
        if (body == null) {
            throw new XmlPullParserException("The reply has no soap:Body");
        }
        Element content = firstElement(body);
        if (content != null && ENV.equals(content.getNamespace()) && "Fault".equals(content.getName())) {
            SoapFault fault = new SoapFault();
            fault.faultcode = getText(content, "faultcode");
            fault.faultstring = getText(content, "faultstring");
            fault.faultactor = getText(content, "faultactor");
            bodyIn = fault;
        } else {
            parseBody(content);
        }
    }

    /**
     * Keeps the Body's first element (null for an empty Body) as a kdom element.
     * SoapSerializationEnvelope turns it into a SoapObject instead.
     */
    public void parseBody(Element content) {
        bodyIn = content;
    }

    /** The first child element, or null if there is none. */
    protected static Element firstElement(Node node) {
        for (int i = 0; i < node.getChildCount(); i++) {
            if (node.getType(i) == Node.ELEMENT) {
                return node.getElement(i);
            }
        }
        return null;
    }

    /** The text an element holds. */
    protected static String getText(Element element) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < element.getChildCount(); i++) {
            if (element.isText(i)) {
                text.append(element.getText(i));
            }
        }
        return text.toString();
    }

    /** The text of the child element with that name (in any namespace), or null if absent. */
    private static String getText(Element parent, String name) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getType(i) == Node.ELEMENT && name.equals(parent.getElement(i).getName())) {
                return getText(parent.getElement(i));
            }
        }
        return null;
    }
}
