/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope, which cannot be had here. It writes the
 * request as a SOAP 1.1 envelope, each property a child element in the request's namespace (the
 * .NET form), and reads the reply: the first child of the ...Response element becomes the response.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    public Object getResponse() {
        return bodyIn;
    }

    /*
     * The request envelope as XML text.
     */
    public String writeRequest() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>")
                .append('<').append(request.getName()).append(" xmlns=\"")
                .append(escape(request.getNamespace())).append("\">");
        for (Map.Entry<String, Object> property : request.getProperties().entrySet()) {
            sb.append('<').append(property.getKey()).append('>')
                    .append(escape(String.valueOf(property.getValue())))
                    .append("</").append(property.getKey()).append('>');
        }
        return sb.append("</").append(request.getName()).append("></soap:Body></soap:Envelope>")
                .toString();
    }

    /*
     * Reads the reply envelope; a soap:Fault is thrown with its faultstring.
     */
    public void parseResponse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(in, "UTF-8");
        // Depth of the elements: Envelope 1, Body 2, ...Response or Fault 3, its children 4.
        boolean fault = false;
        int event = xpp.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                if (xpp.getDepth() == 3) {
                    fault = "Fault".equals(xpp.getName()) && ENV.equals(xpp.getNamespace());
                } else if (xpp.getDepth() == 4 && fault && "faultstring".equals(xpp.getName())) {
                    throw new IOException("SOAP fault: " + xpp.nextText());
                } else if (xpp.getDepth() == 4 && !fault) {
                    bodyIn = new SoapPrimitive(xpp.nextText());
                    return;
                }
            }
            event = xpp.next();
        }
        if (fault) {
            throw new IOException("SOAP fault");
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
