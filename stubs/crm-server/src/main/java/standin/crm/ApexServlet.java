// Stand-in of the CRM web service: Apex classes served as web services (/services/wsdl/class/<Class>,
// /services/Soap/class/<Class>) and REST resources (/services/apexrest/<urlMapping>). It runs no Apex:
// each call is answered with what the request carried.
package standin.crm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Works on the Store's ApexClass records (Name, Body). The WSDL of a class lists its webservice
 * methods as operations. A SOAP call of one answers {@code <op>Response} holding a {@code result}
 * with the text of the request's operation element. A REST call goes to the class whose
 * {@code @RestResource(urlMapping)} matches the path and that has an {@code @Http<Verb>} method, and
 * answers {"method", "path", "parameters", "body"}: the verb, the path, the query parameters and the
 * JSON body sent.
 */
public class ApexServlet extends HttpServlet {

    private static final String CLASS_NS = "http://soap.sforce.com/schemas/class/";
    private static final Pattern WEBSERVICE = Pattern.compile("(?i)\\bwebservice\\s+static\\s+[\\w.<>,\\[\\] ]*?(\\w+)\\s*\\(");
    private static final Pattern URL_MAPPING = Pattern.compile("(?i)@RestResource\\s*\\(\\s*urlMapping\\s*=\\s*'([^']*)'");
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Store store;

    public ApexServlet(Store store) {
        this.store = store;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = String.valueOf(request.getPathInfo());
        if (path.startsWith("/apexrest/")) {
            rest(request, response, path.substring("/apexrest".length()));
        } else if (path.startsWith("/wsdl/class/") && request.getMethod().equals("GET")) {
            wsdl(request, response, apexClass(path.substring("/wsdl/class/".length())));
        } else if (path.startsWith("/Soap/class/") && request.getMethod().equals("POST")) {
            soap(request, response, apexClass(path.substring("/Soap/class/".length())));
        } else {
            response.sendError(404);
        }
    }

    private void wsdl(HttpServletRequest request, HttpServletResponse response, Map<String, Object> apexClass) throws IOException {
        String sessionId = null;
        for (Cookie cookie : request.getCookies() == null ? new Cookie[0] : request.getCookies()) {
            sessionId = cookie.getName().equals("sid") ? cookie.getValue() : sessionId;
        }
        if (store.user(sessionId) == null) {
            response.sendError(401);
            return;
        }
        if (apexClass == null) {
            response.sendError(404);
            return;
        }
        String name = (String) apexClass.get("Name");
        StringBuilder types = new StringBuilder(), messages = new StringBuilder(), operations = new StringBuilder(),
                bindings = new StringBuilder();
        for (String op : operations(apexClass)) {
            types.append(String.format("<xsd:element name=\"%1$s\" type=\"xsd:anyType\"/><xsd:element name=\"%1$sResponse\""
                    + " type=\"xsd:anyType\"/>", op));
            messages.append(String.format("<message name=\"%1$sRequest\"><part name=\"parameters\" element=\"tns:%1$s\"/></message>"
                    + "<message name=\"%1$sResponse\"><part name=\"parameters\" element=\"tns:%1$sResponse\"/></message>", op));
            operations.append(String.format("<operation name=\"%1$s\"><input message=\"tns:%1$sRequest\"/>"
                    + "<output message=\"tns:%1$sResponse\"/></operation>", op));
            bindings.append(String.format("<operation name=\"%s\"><soap:operation soapAction=\"\"/><input><soap:body use=\"literal\"/>"
                    + "</input><output><soap:body use=\"literal\"/></output></operation>", op));
        }
        response.setContentType("text/xml; charset=UTF-8");
        response.getOutputStream().write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><definitions"
                + " xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"" + CLASS_NS + name + "\" targetNamespace=\""
                + CLASS_NS + name + "\"><types><xsd:schema elementFormDefault=\"qualified\" targetNamespace=\"" + CLASS_NS + name
                + "\">" + types + "</xsd:schema></types>" + messages + "<portType name=\"" + name + "PortType\">" + operations
                + "</portType><binding name=\"" + name + "Binding\" type=\"tns:" + name + "PortType\"><soap:binding style=\"document\""
                + " transport=\"http://schemas.xmlsoap.org/soap/http\"/>" + bindings + "</binding><service name=\"" + name
                + "Service\"><port name=\"" + name + "\" binding=\"tns:" + name + "Binding\"><soap:address location=\""
                + SoapServlet.base(request) + "/services/Soap/class/" + name + "\"/></port></service></definitions>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void soap(HttpServletRequest request, HttpServletResponse response, Map<String, Object> apexClass) throws IOException {
        String reply;
        try {
            Document document = Xml.parse(request.getInputStream());
            Element op = Xml.children(Xml.children(document.getDocumentElement(), "Body").get(0)).get(0);
            Node sessionId = document.getElementsByTagNameNS("*", "sessionId").item(0);
            if (store.user(sessionId == null ? null : sessionId.getTextContent()) == null) {
                throw SoapFault.invalidSession();
            }
            if (apexClass == null || !operations(apexClass).contains(op.getLocalName())) {
                throw new SoapFault("INVALID_OPERATION", "No operation available for request {" + op.getNamespaceURI() + "}"
                        + op.getLocalName(), null);
            }
            reply = "<" + op.getLocalName() + "Response xmlns=\"" + CLASS_NS + apexClass.get("Name") + "\">"
                    + Xml.element("result", op.getTextContent()) + "</" + op.getLocalName() + "Response>";
        } catch (Exception e) {
            response.setStatus(500);
            String code = e instanceof SoapFault ? ((SoapFault) e).code() : "INVALID_XML";
            reply = "<soapenv:Fault><faultcode xmlns:sf=\"urn:fault.partner.soap.sforce.com\">sf:" + code + "</faultcode>"
                    + Xml.element("faultstring", code + ": " + e.getMessage()) + "</soapenv:Fault>";
        }
        response.setContentType("text/xml; charset=UTF-8");
        response.getOutputStream().write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\""
                + SoapServlet.ENVELOPE + "\"><soapenv:Body>" + reply + "</soapenv:Body></soapenv:Envelope>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void rest(HttpServletRequest request, HttpServletResponse response, String path) throws IOException {
        String auth = String.valueOf(request.getHeader("Authorization"));
        Map<String, Object> apexClass = null;
        for (Map<String, Object> record : store.records("ApexClass").values()) {
            Matcher mapping = URL_MAPPING.matcher(String.valueOf(record.get("Body")));
            if (mapping.find() && path.matches(Pattern.quote(mapping.group(1)).replace("*", "\\E.*\\Q"))) {
                apexClass = record;
            }
        }
        Object reply;
        if (!auth.startsWith("Bearer ") || store.user(auth.substring(7)) == null) {
            response.setStatus(401);
            reply = error("INVALID_SESSION_ID", "Session expired or invalid");
        } else if (apexClass == null) {
            response.setStatus(404);
            reply = error("NOT_FOUND", "Could not find a match for URL " + path);
        } else if (!Pattern.compile("(?i)@Http" + request.getMethod() + "\\b").matcher(String.valueOf(apexClass.get("Body"))).find()) {
            response.setStatus(405);
            reply = error("METHOD_NOT_ALLOWED", "HTTP method '" + request.getMethod() + "' not allowed");
        } else {
            Map<String, Object> echo = new LinkedHashMap<>();
            echo.put("method", request.getMethod());
            echo.put("path", path);
            Map<String, String> parameters = new LinkedHashMap<>();
            request.getParameterMap().forEach((name, values) -> parameters.put(name, values[0]));
            echo.put("parameters", parameters);
            String body = request.getReader().lines().collect(Collectors.joining("\n"));
            echo.put("body", body.trim().isEmpty() ? null : JSON.readTree(body));
            reply = echo;
        }
        response.setContentType("application/json;charset=UTF-8");
        JSON.writeValue(response.getOutputStream(), reply);
    }

    private Map<String, Object> apexClass(String name) {
        for (Map<String, Object> record : store.records("ApexClass").values()) {
            if (name.equalsIgnoreCase(String.valueOf(record.get("Name")))) {
                return record;
            }
        }
        return null;
    }

    /** The names of the class's webservice methods. */
    private static List<String> operations(Map<String, Object> apexClass) {
        List<String> operations = new ArrayList<>();
        Matcher method = WEBSERVICE.matcher(String.valueOf(apexClass.get("Body")));
        while (method.find()) {
            operations.add(method.group(1));
        }
        return operations;
    }

    private static List<Map<String, String>> error(String code, String message) {
        Map<String, String> error = new LinkedHashMap<>();
        error.put("errorCode", code);
        error.put("message", message);
        List<Map<String, String>> errors = new ArrayList<>();
        errors.add(error);
        return errors;
    }
}
