// Stand-in of the CRM web service: a SOAP fault it answers with.
package standin.crm;

/** A fault with its code (e.g. INVALID_SESSION_ID) and the fault type named in its detail. */
public class SoapFault extends Exception {

    private final String code;
    private final String faultType;

    public SoapFault(String code, String message, String faultType) {
        super(message);
        this.code = code;
        this.faultType = faultType;
    }

    public static SoapFault invalidSession() {
        return new SoapFault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session",
                "UnexpectedErrorFault");
    }

    public String code() {
        return code;
    }

    public String faultType() {
        return faultType;
    }
}
