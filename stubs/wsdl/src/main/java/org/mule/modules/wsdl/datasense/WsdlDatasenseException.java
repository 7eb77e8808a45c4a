// Stand-in for the outside WSDL library's metadata failure: only the members the connector uses.
package org.mule.modules.wsdl.datasense;

/** A WSDL that could not be read. */
public class WsdlDatasenseException extends Exception {

    public WsdlDatasenseException(String message) {
        super(message);
    }

    public WsdlDatasenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
