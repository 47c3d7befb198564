/*
 * Stand-in for ksoap2-android's SoapEnvelope, which cannot be had here: a SOAP 1.1 envelope with
 * the request going out and the reply that came back.
 */
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public int version;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
