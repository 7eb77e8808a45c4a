// Stand-in for the outside WSDL library's SOAP call failure: only the members the connector uses.
package org.mule.modules.wsdl.runtime;

/** A SOAP call that was answered with a fault or an error status. */
public class SoapCallException extends Exception {

    public SoapCallException(String message) {
        super(message);
    }

    public SoapCallException(String message, Throwable cause) {
        super(message, cause);
    }
}
