// Stand-in for ksoap2-android (not served), written over the real kxml2.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * Stand-in for ksoap2-android's SoapSerializationEnvelope (ksoap2-android is not served here),
 * over the real kxml2. The request body is a SoapObject written as an element in its namespace,
 * each property a child element (no namespace) holding its value as text, or the properties of a
 * nested SoapObject. The reply's first Body element is read back into a SoapObject: a child
 * element holding only text becomes a String property, one holding elements a nested SoapObject.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    @Override
    public void writeBody(XmlSerializer writer) throws IOException {
        if (bodyOut instanceof SoapObject) {
            SoapObject object = (SoapObject) bodyOut;
            writer.startTag(object.namespace, object.name);
            writeProperties(writer, object);
            writer.endTag(object.namespace, object.name);
        } else {
            super.writeBody(writer);
        }
    }

    private void writeProperties(XmlSerializer writer, SoapObject object) throws IOException {
        for (int i = 0; i < object.propertyNames.size(); i++) {
            String name = object.propertyNames.get(i);
            Object value = object.propertyValues.get(i);
            writer.startTag("", name);
            if (value instanceof SoapObject) {
                writeProperties(writer, (SoapObject) value);
            } else if (value != null) {
                writer.text(value.toString());
            }
            writer.endTag("", name);
        }
    }

    @Override
    public void parseBody(Element content) {
        bodyIn = content == null ? null : readObject(content);
    }

    private SoapObject readObject(Element element) {
        SoapObject object = new SoapObject(element.getNamespace(), element.getName());
        for (int i = 0; i < element.getChildCount(); i++) {
            if (element.getType(i) == Node.ELEMENT) {
                Element child = element.getElement(i);
                if (firstElement(child) != null) {
                    object.addProperty(child.getName(), readObject(child));
                } else {
                    object.addProperty(child.getName(), getText(child));
                }
            }
        }
        return object;
    }
}
