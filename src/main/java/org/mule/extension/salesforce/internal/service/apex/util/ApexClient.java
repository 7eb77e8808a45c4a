/*
 * Calls Apex classes over SOAP or REST and turns the replies into an XML stream reader or a map.
 * Each call builds a request and passes it to execute, which opens an HTTP client from the stored
 * proxy and timeout settings and returns the status with the reply text. The session id is shared
 * state: both calls send whatever setSessionId last stored, in a SOAP SessionHeader or a REST
 * Bearer header. The SOAP path takes the class name from the namespace of the input element, and
 * the REST path fills the urlMapping wildcards from entries of the body.
 */
package org.mule.extension.salesforce.internal.service.apex.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.mule.extension.salesforce.api.core.ApexRequestHeaders;
import org.mule.extension.salesforce.internal.service.apex.rest.ApexClassType;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.modules.salesforce.HttpClientService;
import org.mule.modules.wsdl.runtime.SoapCallException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Calls Apex classes exposed as SOAP web services ({base}/services/Soap/class/{Class}) or as REST
 * resources ({base}/services/apexrest/{urlMapping}), with the session of the SOAP login.
 */
public class ApexClient {

    /**
     * The SOAP 1.1 envelope namespace, used to build the envelope and to recognise a Fault in the
     * reply.
     */
    private static final String SOAP_ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
    /** Namespace of an Apex class's WSDL and SOAP messages, followed by the class name. */
    private static final String CLASS_NAMESPACE = "http://soap.sforce.com/schemas/class/";
    /**
     * A single mapper writes the REST bodies and reads the replies and error lists.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The proxy and timeout settings are read only by execute, which builds a client from them for
     * each call.
     */
    private String proxyHost;
    private Integer proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    private Integer connectionTimeout;
    private Integer readTimeout;
    /** scheme://host[:port] of the instance. */
    private String basePath;
    /**
     * Stays null until setSessionId is called.
     */
    private String sessionId;

    public ApexClient(String proxyHost, Integer proxyPort, String proxyUsername, String proxyPassword,
                      Integer connectionTimeout, Integer readTimeout, String basePath) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
        this.basePath = basePath;
    }

    /**
     * Sends the operation element read from input, which is in the namespace of its class, and
     * returns a reader over the element in the reply's body. soapMethodName is the operation, or
     * "service||operation".
     */
    public XMLStreamReader invokeSoapMethod(String soapMethodName, XMLStreamReader input) throws SoapCallException, SalesforceException {
        // Only the part after the last "||" is kept, so "Svc||doWork" gives "doWork"; the
        // operation name appears only in error messages.
        int separator = soapMethodName.lastIndexOf("||");
        String operation = separator < 0 ? soapMethodName : soapMethodName.substring(separator + 2);
        try {
            DOMResult read = new DOMResult();
            // Copies the StAX input into a DOM so that its root element can be checked and moved
            // into the envelope; this consumes the reader.
            TransformerFactory.newInstance().newTransformer().transform(new StAXSource(input), read);
            Element body = ((Document) read.getNode()).getDocumentElement();
            // String.valueOf turns a missing namespace into "null", which fails the prefix check
            // instead of throwing a NullPointerException.
            String namespace = String.valueOf(body.getNamespaceURI());
            if (!namespace.startsWith(CLASS_NAMESPACE)) {
                throw new SoapCallException("The input of " + operation + " is not in the namespace of an Apex class: " + namespace);
            }
            // The text after CLASS_NAMESPACE is the class name, e.g. "AccountService", and it
            // picks the endpoint path.
            String className = namespace.substring(CLASS_NAMESPACE.length());

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, the parsed reply elements would have no local name, so
            // the Body and Fault lookups below would never match.
            factory.setNamespaceAware(true);
            Document envelope = factory.newDocumentBuilder().newDocument();
            Element root = (Element) envelope.appendChild(envelope.createElementNS(SOAP_ENVELOPE, "soapenv:Envelope"));
            Element header = (Element) root.appendChild(envelope.createElementNS(SOAP_ENVELOPE, "soapenv:Header"));
            // SessionHeader and sessionId are placed in the class's own namespace, the same
            // namespace as the operation element.
            Node sessionHeader = header.appendChild(envelope.createElementNS(namespace, "SessionHeader"));
            sessionHeader.appendChild(envelope.createElementNS(namespace, "sessionId")).setTextContent(sessionId);
            // importNode copies the operation element into the envelope document, because a node
            // can't be appended to a document that doesn't own it.
            root.appendChild(envelope.createElementNS(SOAP_ENVELOPE, "soapenv:Body")).appendChild(envelope.importNode(body, true));

            HttpUriRequest request = RequestBuilder.post(basePath + "/services/Soap/class/" + className)
                .setHeader("SOAPAction", "\"\"")
                .setEntity(new StringEntity(serialize(envelope), ContentType.create("text/xml", StandardCharsets.UTF_8)))
                .build();
            SimpleImmutableEntry<Integer, String> reply = execute(request);

            Document response = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply.getValue().getBytes(StandardCharsets.UTF_8)));
            // The result is the first element under Body, whatever its name; a missing Body or an
            // empty one yields null.
            Element result = firstChild(firstChild(response.getDocumentElement(), "Body"), null);
            // A Fault is checked before the status, so a fault sent with an error status still
            // reports its faultstring, or the whole text of the fault when it has no faultstring.
            if (result != null && "Fault".equals(result.getLocalName()) && SOAP_ENVELOPE.equals(result.getNamespaceURI())) {
                Element faultString = firstChild(result, "faultstring");
                throw new SoapCallException(faultString == null ? result.getTextContent() : faultString.getTextContent());
            }
            // Any other status than 200, or a 200 reply with an empty Body, ends in an error that
            // names the status.
            if (reply.getKey() != 200 || result == null) {
                throw new SoapCallException("The call to " + operation + " was answered with HTTP status " + reply.getKey());
            }
            // The result element is serialized and parsed again, so the caller gets a fresh reader
            // over that element alone.
            return XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(serialize(result)));
        } catch (IOException e) {
            // I/O failures of the call become a SalesforceException, and the next catch rethrows
            // the SoapCallExceptions raised above so that the generic catch doesn't wrap them
            // again.
            throw new SalesforceException("Unable to call " + operation + ": " + e.getMessage(), e);
        } catch (SoapCallException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a transformer, parser or XML stream error, is wrapped as
            // a SoapCallException.
            throw new SoapCallException("Unable to call " + operation + ": " + e.getMessage(), e);
        }
    }

    /**
     * Calls the method with the verb of its HTTP annotation. Each "*" of the urlMapping is filled
     * with the body entry under its label (see ApexClassType.urlWildCardParameters), which is then
     * left out of the JSON body. GET and DELETE send no body. A reply that is not a JSON object is
     * returned under methodName + "Output".
     */
    public Map<String, Object> invokeRestMethod(String methodName, ApexClassType apexClass, Map<String, Object> body,
                                                ApexRequestHeaders headers, Map<String, String> queryParams) throws SalesforceException {
        // Works on a copy because wildcard values are removed from it below, which leaves the
        // caller's map unchanged.
        Map<String, Object> content = new HashMap<>(body);
        // The annotation name minus "Http", upper-cased, is the verb: "HttpPost" gives "POST".
        String verb = apexClass.getHttpMethod().substring("Http".length()).toUpperCase();
        try {
            List<String> segments = new ArrayList<>(Arrays.asList("services", "apexrest"));
            // The labels come from the same urlMapping split the same way, so the iterator yields
            // one label for each "*", in order, and each next() matches its wildcard.
            Iterator<String> labels = ApexClassType.urlWildCardParameters(apexClass.getUrlMapping()).iterator();
            // Empty segments from leading, trailing or doubled slashes are dropped, and literal
            // segments are kept as written.
            for (String segment : apexClass.getUrlMapping().split("/", -1)) {
                if ("*".equals(segment)) {
                    Object value = content.remove(labels.next());
                    // A label with no entry gives an empty segment, not the text "null".
                    segments.add(value == null ? "" : String.valueOf(value));
                } else if (!segment.isEmpty()) {
                    segments.add(segment);
                }
            }
            // setPathSegments replaces any path that basePath holds with these segments.
            URIBuilder uri = new URIBuilder(basePath).setPathSegments(segments);
            if (queryParams != null) {
                queryParams.forEach(uri::addParameter);
            }
            // The session goes in as a Bearer token, and a JSON content type is set even when no
            // body is sent.
            RequestBuilder request = RequestBuilder.create(verb).setUri(uri.build())
                .setHeader("Authorization", "Bearer " + sessionId)
                .setHeader("Content-Type", "application/json");
            if (headers.getHeaders() != null) {
                // Caller headers are set after the defaults, so a header of the same name replaces
                // Authorization or Content-Type.
                headers.getHeaders().forEach(request::setHeader);
            }
            if (headers.getCookies() != null && !headers.getCookies().isEmpty()) {
                // Cookies are joined into a single header, e.g. "a=1; b=2", which replaces any
                // Cookie header set just above.
                request.setHeader("Cookie", headers.getCookies().entrySet().stream()
                    .map(cookie -> cookie.getKey() + "=" + cookie.getValue()).collect(Collectors.joining("; ")));
            }
            // Every verb except GET and DELETE sends the remaining entries as JSON, which is "{}"
            // when no entries remain.
            if (!"GET".equals(verb) && !"DELETE".equals(verb)) {
                request.setEntity(new StringEntity(MAPPER.writeValueAsString(content), ContentType.APPLICATION_JSON));
            }
            SimpleImmutableEntry<Integer, String> reply = execute(request.build());
            // Any status outside 200 to 299 fails with the text built by errorMessage.
            if (reply.getKey() / 100 != 2) {
                throw new SalesforceException(errorMessage(reply));
            }
            // A blank success reply, including one with no entity, yields an empty map.
            if (reply.getValue().trim().isEmpty()) {
                return new HashMap<>();
            }
            JsonNode result = MAPPER.readTree(reply.getValue());
            if (result.isObject()) {
                return MAPPER.convertValue(result, Map.class);
            }
            // A reply that isn't a JSON object is wrapped, e.g. method "getNames" with ["a","b"]
            // gives {"getNamesOutput": ["a","b"]}.
            return Collections.singletonMap(methodName + "Output", MAPPER.convertValue(result, Object.class));
        } catch (IOException | URISyntaxException e) {
            // JSON processing errors are IOExceptions too, so a malformed reply is reported here
            // with the verb and urlMapping.
            throw new SalesforceException("Unable to call " + verb + " " + apexClass.getUrlMapping() + ": " + e.getMessage(), e);
        }
    }

    /** "errorCode: message" of each error of a [{"errorCode", "message"}] reply, or the reply itself. */
    private static String errorMessage(SimpleImmutableEntry<Integer, String> reply) {
        // Adds "errorCode: message" for each element of the parsed reply, e.g.
        // [{"errorCode":"NOT_FOUND","message":"x"}] gives "NOT_FOUND: x".
        try {
            List<String> messages = new ArrayList<>();
            for (JsonNode error : MAPPER.readTree(reply.getValue())) {
                messages.add(error.path("errorCode").asText() + ": " + error.path("message").asText());
            }
            if (!messages.isEmpty()) {
                return String.join("; ", messages);
            }
        } catch (IOException e) {
            // not the JSON error list; the raw reply is reported below
        }
        // Reached when the reply isn't JSON or its iteration yields nothing, such as an empty
        // array or a scalar.
        return "HTTP " + reply.getKey() + ": " + reply.getValue();
    }

    /** The status and the text of the reply. */
    private SimpleImmutableEntry<Integer, String> execute(HttpUriRequest request) throws IOException {
        // A client is built for each call and closed by try-with-resources once the reply has been
        // read.
        try (CloseableHttpClient client =
                 new HttpClientService(proxyHost, proxyPort, proxyUsername, proxyPassword, connectionTimeout, readTimeout).client()) {
            // The handler reads the whole entity as UTF-8 inside the call, and a reply with no
            // entity gives ""; every status is returned, and the callers decide what counts as
            // failure.
            return client.execute(request, response -> new SimpleImmutableEntry<>(response.getStatusLine().getStatusCode(),
                response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)));
        }
    }

    /**
     * Returns the first element child with that local name, or with any name when localName is
     * null; a null parent gives null, so calls can nest as firstChild(firstChild(...)).
     */
    private static Element firstChild(Node parent, String localName) {
        for (Node child = parent == null ? null : parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && (localName == null || localName.equals(child.getLocalName()))) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * An identity transform writes the node out, and its bytes are decoded as UTF-8, the
     * transformer's default XML output encoding.
     */
    private static String serialize(Node node) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(out));
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Both invoke methods read the session id at call time, so a new value applies from the next
     * call.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getBasePath() {
        return basePath;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    public Integer getReadTimeout() {
        return readTimeout;
    }
}
