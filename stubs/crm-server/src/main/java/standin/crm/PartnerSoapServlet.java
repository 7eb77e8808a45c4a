// Stand-in of the CRM web service: its partner SOAP endpoint, /services/Soap/u/<version>.
package standin.crm;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

public class PartnerSoapServlet extends SoapServlet {

    public static final String NS = "urn:partner.soap.sforce.com";

    public PartnerSoapServlet(Store store) {
        super(store, NS, "urn:fault.partner.soap.sforce.com");
    }

    @Override
    protected String namespaces() {
        return " xmlns:sf=\"urn:sobject.partner.soap.sforce.com\"";
    }

    @Override
    protected String handle(HttpServletRequest request, String sessionId, Element op) throws Exception {
        switch (op.getLocalName()) {
            case "login":
                return login(request, Xml.text(op, "username"), Xml.text(op, "password"));
            case "logout":
                requireSession(sessionId);
                return "";
            default:
                throw new SoapFault("UNKNOWN_EXCEPTION", "Unsupported operation " + op.getLocalName(),
                        "UnexpectedErrorFault");
        }
    }

    private String login(HttpServletRequest request, String user, String password) throws SoapFault {
        String sessionId = store.login(user, password);
        if (sessionId == null) {
            throw new SoapFault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.",
                    "LoginFault");
        }
        String version = request.getPathInfo().split("/")[1];
        return "<result>" + Xml.element("metadataServerUrl", base(request) + "/services/Soap/m/" + version + "/" + Store.ORG_ID)
                + "<passwordExpired>false</passwordExpired><sandbox>false</sandbox>"
                + Xml.element("serverUrl", base(request) + "/services/Soap/u/" + version + "/" + Store.ORG_ID)
                + Xml.element("sessionId", sessionId) + Xml.element("userId", "005000000000001AAA") + "</result>";
    }
}
