// Stand-in of the CRM web service: the SOAP transport its SOAP endpoints share.
package standin.crm;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads a SOAP 1.1 request (gzip-compressed or not), hands its operation element and session id to
 * {@link #handle}, and wraps what that returns in {@code <op>Response}, or writes the fault.
 */
public abstract class SoapServlet extends HttpServlet {

    public static final String ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    protected final Store store;
    private final String namespace;
    private final String faultNamespace;

    protected SoapServlet(Store store, String namespace, String faultNamespace) {
        this.store = store;
        this.namespace = namespace;
        this.faultNamespace = faultNamespace;
    }

    /** The content of the {@code <op>Response} element for the operation element {@code op}. */
    protected abstract String handle(HttpServletRequest request, String sessionId, Element op) throws Exception;

    /** Whether a fault carries its typed detail (the client library of the endpoint knows the fault types). */
    protected boolean typedFaults() {
        return true;
    }

    /** Extra namespace declarations of the reply envelope. */
    protected String namespaces() {
        return "";
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String reply;
        try {
            InputStream in = request.getInputStream();
            if ("gzip".equalsIgnoreCase(request.getHeader("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            Document document = Xml.parse(in);
            List<Element> header = Xml.children(document.getDocumentElement(), "Header");
            String sessionId = null;
            if (!header.isEmpty()) {
                for (Element h : Xml.children(header.get(0))) {
                    if (sessionId == null) {
                        sessionId = Xml.text(h, "sessionId");
                    }
                }
            }
            Element op = Xml.children(Xml.children(document.getDocumentElement(), "Body").get(0)).get(0);
            String result = handle(request, sessionId, op);
            String name = op.getLocalName() + "Response";
            reply = "<" + name + ">" + result + "</" + name + ">";
        } catch (SoapFault fault) {
            response.setStatus(500);
            reply = "<soapenv:Fault><faultcode xmlns:sf=\"" + faultNamespace + "\">sf:" + fault.code() + "</faultcode>"
                    + Xml.element("faultstring", fault.code() + ": " + fault.getMessage())
                    + (!typedFaults() ? "" : "<detail><sf:" + fault.faultType() + " xmlns:sf=\"" + faultNamespace
                    + "\" xsi:type=\"sf:" + fault.faultType() + "\">" + Xml.element("sf:exceptionCode", fault.code())
                    + Xml.element("sf:exceptionMessage", fault.getMessage()) + "</sf:" + fault.faultType() + "></detail>")
                    + "</soapenv:Fault>";
        } catch (Exception e) {
            response.setStatus(500);
            reply = "<soapenv:Fault><faultcode>soapenv:Client</faultcode>" + Xml.element("faultstring", String.valueOf(e))
                    + "</soapenv:Fault>";
        }
        response.setContentType("text/xml; charset=UTF-8");
        response.getOutputStream().write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\""
                + ENVELOPE + "\" xmlns:xsi=\"" + XSI + "\" xmlns=\"" + namespace + "\"" + namespaces() + "><soapenv:Body>"
                + reply + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8));
    }

    /** The user of a live session, or an INVALID_SESSION_ID fault. */
    protected String requireSession(String sessionId) throws SoapFault {
        String user = store.user(sessionId);
        if (user == null) {
            throw SoapFault.invalidSession();
        }
        return user;
    }

    /** scheme://host:port of the request, as the client addressed the stand-in. */
    protected static String base(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
    }
}
