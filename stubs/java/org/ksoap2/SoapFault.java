// Stand-in for ksoap2-android (not served), written over the real kxml2.
package org.ksoap2;

import java.io.IOException;

/**
 * Stand-in for ksoap2-android's SoapFault (ksoap2-android is not served here): a soap:Fault read
 * from a reply, left in the envelope's bodyIn.
 */
public class SoapFault extends IOException {

    public String faultcode;
    public String faultstring;
    public String faultactor;

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring
                + "' faultactor: '" + faultactor + "'";
    }
}
