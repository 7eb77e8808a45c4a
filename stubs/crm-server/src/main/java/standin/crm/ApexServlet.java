// Stand-in of the CRM web service: Apex classes served as web services (/services/wsdl/class/<Class>,
// /services/Soap/class/<Class>) and REST resources (/services/apexrest/<urlMapping>). It runs no Apex,
// but does on the in-memory records the work each method's signature in the class Body names.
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

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Works on the Store's ApexClass records (Name, Body). The WSDL of a class lists its webservice methods
 * as operations. T is the sObject type a method returns (T, List&lt;T&gt; or T[]); the records matching
 * some parameters are the T records whose fields equal them (names ignoring case; names of no field are
 * ignored). SOAP: a webservice method answers {@code <op>Response} with a {@code result} (fields as child
 * elements) for the first record matching the request's parameter elements, or for each when it returns a
 * list. REST: the {@code @Http<Verb>} method (else 405) of the class whose {@code @RestResource(urlMapping)}
 * matches the path. GET answers the record (a list: the records) matching the URL parameters and, when the
 * mapping ends in *, Id = the path's last segment; DELETE deletes that record. POST inserts, PUT and PATCH
 * update, each sObject-typed parameter from the JSON body's value under its name; with none and T set, the
 * other parameters are the fields of a new T. It answers the saved record if T is set, else its id; a void
 * method answers nothing. A rejected record gives 400.
 */
public class ApexServlet extends HttpServlet {

    private static final String CLASS_NS = "http://soap.sforce.com/schemas/class/";
    /** A method's return type, name and parameters. */
    private static final String SIGNATURE = "\\s+([\\w.<>,\\[\\] ]+?)\\s*\\b(\\w+)\\s*\\(([^)]*)\\)";
    private static final Pattern WEBSERVICE = Pattern.compile("(?i)\\bwebservice\\s+static" + SIGNATURE);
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
        for (String op : operations(apexClass).keySet()) {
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
            String returns = apexClass == null ? null : operations(apexClass).get(op.getLocalName());
            if (returns == null) {
                throw new SoapFault("INVALID_OPERATION", "No operation available for request {" + op.getNamespaceURI() + "}"
                        + op.getLocalName(), null);
            }
            Map<String, String> parameters = new LinkedHashMap<>();
            for (Element parameter : Xml.children(op)) {
                parameters.put(parameter.getLocalName(), parameter.getTextContent());
            }
            StringBuilder results = new StringBuilder();
            find(Schema.type(elementType(returns)), parameters).stream().limit(returns.equals(elementType(returns)) ? 1 : Long.MAX_VALUE)
                    .forEach(record -> results.append("<result>").append(record.entrySet().stream()
                            .map(field -> Xml.element(field.getKey(), field.getValue())).collect(Collectors.joining())).append("</result>"));
            reply = "<" + op.getLocalName() + "Response xmlns=\"" + CLASS_NS + apexClass.get("Name") + "\">" + results + "</"
                    + op.getLocalName() + "Response>";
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
        String urlMapping = null;
        for (Map<String, Object> record : store.records("ApexClass").values()) {
            Matcher mapping = URL_MAPPING.matcher(String.valueOf(record.get("Body")));
            if (mapping.find() && path.matches(Pattern.quote(mapping.group(1)).replace("*", "\\E.*\\Q"))) {
                apexClass = record;
                urlMapping = mapping.group(1);
            }
        }
        String verb = request.getMethod();
        Matcher method = Pattern.compile("(?i)@Http" + Pattern.quote(verb) + "(?:\\s+(?:global|public|static))+" + SIGNATURE)
                .matcher(apexClass == null ? "" : String.valueOf(apexClass.get("Body")));
        Object reply;
        if (!auth.startsWith("Bearer ") || store.user(auth.substring(7)) == null) {
            response.setStatus(401);
            reply = error("INVALID_SESSION_ID", "Session expired or invalid");
        } else if (apexClass == null) {
            response.setStatus(404);
            reply = error("NOT_FOUND", "Could not find a match for URL " + path);
        } else if (!method.find()) {
            response.setStatus(405);
            reply = error("METHOD_NOT_ALLOWED", "HTTP method '" + verb + "' not allowed");
        } else {
            try {
                reply = call(verb, method, urlMapping.endsWith("*") ? path.substring(path.lastIndexOf('/') + 1) : "", request);
                if (method.group(1).equalsIgnoreCase("void")) {
                    return;
                }
            } catch (SoapFault e) {
                response.setStatus(400);
                reply = error(e.code(), e.getMessage());
            }
        }
        response.setContentType("application/json;charset=UTF-8");
        JSON.writeValue(response.getOutputStream(), reply);
    }

    /** Does on the records what the REST method names (see the class comment); last: the path's last segment. */
    private Object call(String verb, Matcher method, String last, HttpServletRequest request) throws IOException, SoapFault {
        String returns = method.group(1);
        Schema.SObjectType type = Schema.type(elementType(returns));
        if (verb.equals("GET")) {
            Map<String, String> parameters = new LinkedHashMap<>();
            request.getParameterMap().forEach((name, values) -> parameters.put(name, values[0]));
            if (!last.isEmpty()) {
                parameters.put("Id", last);
            }
            List<Map<String, Object>> records = find(type, parameters);
            return !returns.equals(elementType(returns)) ? records : records.isEmpty() ? null : records.get(0);
        } else if (verb.equals("DELETE")) {
            store.delete(last, false);
            return null;
        }
        String text = request.getReader().lines().collect(Collectors.joining("\n"));
        JsonNode body = text.trim().isEmpty() ? JSON.createObjectNode() : JSON.readTree(text);
        Map<String, Object> fields = new LinkedHashMap<>();
        String id = null;
        for (String parameter : method.group(3).trim().split("\\s*,\\s*")) {
            String[] p = parameter.split("\\s+");
            JsonNode value = p.length < 2 ? null : body.get(p[1]);
            if (value != null && Schema.type(p[0]) != null) {
                Map<String, Object> record = JSON.convertValue(value, Map.class);
                if (verb.equals("POST")) {
                    id = store.insert(p[0], record);
                } else {
                    store.update(id = String.valueOf(record.get("Id")), record);
                }
            } else if (value != null) {
                fields.put(p[1], value.asText());
            }
        }
        if (id == null && type != null) {
            id = store.insert(type.name, fields);
        }
        return type == null ? id : store.get(id);
    }

    /** The records of a type whose fields equal the parameters (names of no field are ignored). */
    private List<Map<String, Object>> find(Schema.SObjectType type, Map<String, String> parameters) {
        List<Map<String, Object>> found = new ArrayList<>();
        if (type != null) {
            found.addAll(store.records(type.name).values());
            found.removeIf(record -> parameters.entrySet().stream().anyMatch(parameter -> type.field(parameter.getKey()) != null
                    && !parameter.getValue().equals(record.get(type.field(parameter.getKey()).name))));
        }
        return found;
    }

    /** T of List&lt;T&gt; or T[], else the type itself. */
    private static String elementType(String type) {
        return type.replaceAll("(?i)^List<(.*)>$|\\[\\]$", "$1");
    }

    private Map<String, Object> apexClass(String name) {
        for (Map<String, Object> record : store.records("ApexClass").values()) {
            if (name.equalsIgnoreCase(String.valueOf(record.get("Name")))) {
                return record;
            }
        }
        return null;
    }

    /** The class's webservice methods: their names and return types. */
    private static Map<String, String> operations(Map<String, Object> apexClass) {
        Map<String, String> operations = new LinkedHashMap<>();
        Matcher method = WEBSERVICE.matcher(String.valueOf(apexClass.get("Body")));
        while (method.find()) {
            operations.put(method.group(2), method.group(1));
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
