// Stand-in of the CRM web service: its metadata SOAP endpoint, /services/Soap/m/<version>.
package standin.crm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * createMetadata and updateMetadata keep components by type and full name; deploy reads a zip
 * (which must hold a package.xml), turns each classes/Name.cls into an ApexClass record, and
 * finishes at once; checkDeployStatus reports the outcome.
 */
public class MetadataSoapServlet extends SoapServlet {

    public static final String NS = "http://soap.sforce.com/2006/04/metadata";

    /** Component elements by "type:fullName". */
    private final Map<String, Element> components = new ConcurrentHashMap<>();
    /** checkDeployStatus replies by deployment id. */
    private final Map<String, String> deployments = new ConcurrentHashMap<>();

    public MetadataSoapServlet(Store store) {
        super(store, NS, NS);
    }

    @Override
    protected boolean typedFaults() {
        return false;
    }

    @Override
    protected String handle(HttpServletRequest request, String sessionId, Element op) throws Exception {
        requireSession(sessionId);
        switch (op.getLocalName()) {
            case "createMetadata":
            case "updateMetadata":
                StringBuilder out = new StringBuilder();
                for (Element component : Xml.children(op, "metadata")) {
                    out.append(save(op.getLocalName().equals("createMetadata"), component));
                }
                return out.toString();
            case "deploy":
                String id = store.newId("0Af");
                deployments.put(id, deploy(id, Base64.getMimeDecoder().decode(Xml.text(op, "ZipFile"))));
                // The reply says Queued and not done, but the deployment has already run and its
                // final reply is stored. The real service deploys asynchronously; here the first
                // checkDeployStatus already reports the outcome.
                return "<result><done>false</done>" + Xml.element("id", id) + "<state>Queued</state></result>";
            case "checkDeployStatus":
                String result = deployments.get(String.valueOf(Xml.text(op, "asyncProcessId")));
                if (result == null) {
                    throw new SoapFault("INVALID_ID_FIELD", "invalid deployment id", "UnexpectedErrorFault");
                }
                return result;
            default:
                throw new SoapFault("UNKNOWN_EXCEPTION", "Unsupported operation " + op.getLocalName(), "UnexpectedErrorFault");
        }
    }

    private String save(boolean create, Element component) {
        String type = component.getAttributeNS(XSI, "type").replaceAll(".*:", "");
        String fullName = Xml.text(component, "fullName");
        String key = type + ":" + fullName;
        String error = null;
        if (fullName == null || fullName.isEmpty()) {
            error = Xml.element("message", "fullName is required") + "<statusCode>REQUIRED_FIELD_MISSING</statusCode>";
        } else if (create && components.containsKey(key)) {
            error = Xml.element("message", "There is already a " + type + " named " + fullName)
                    + "<statusCode>DUPLICATE_VALUE</statusCode>";
        } else if (!create && !components.containsKey(key)) {
            error = Xml.element("message", "No " + type + " named " + fullName + " found")
                    + "<statusCode>INVALID_CROSS_REFERENCE_KEY</statusCode>";
        } else {
            // The element is stored as given, without checking its fields against its type. Unlike
            // the real service, this accepts any component that has a fullName.
            components.put(key, component);
        }
        return "<result>" + (error == null ? "" : "<errors>" + error + "</errors>") + Xml.element("fullName", fullName)
                + "<success>" + (error == null) + "</success></result>";
    }

    /** Deploys a zip; returns the checkDeployStatus reply. */
    private String deploy(String id, byte[] zip) throws Exception {
        Map<String, String> classes = new LinkedHashMap<>();
        boolean manifest = false;
        int total = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                String name = entry.getName().replaceAll(".*/(?=[^/]+/[^/]+$)", "");
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    content.write(buffer, 0, n);
                }
                if (name.endsWith("package.xml")) {
                    manifest = true;
                } else if (!entry.isDirectory() && !name.endsWith("-meta.xml")) {
                    total++;
                    if (name.startsWith("classes/") && name.endsWith(".cls")) {
                        classes.put(name.substring(8, name.length() - 4), content.toString(StandardCharsets.UTF_8.name()));
                    }
                }
            }
        }
        if (!manifest) {
            return "<result><done>true</done><errorMessage>No package.xml found</errorMessage>" + Xml.element("id", id)
                    + "<numberComponentErrors>0</numberComponentErrors><numberComponentsDeployed>0</numberComponentsDeployed>"
                    + "<numberComponentsTotal>0</numberComponentsTotal><status>Failed</status><success>false</success></result>";
        }
        // Only Apex classes become records, and their source is never compiled, so
        // numberComponentErrors stays 0. The real service compiles Apex and reports errors per
        // component.
        for (Map.Entry<String, String> apexClass : classes.entrySet()) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("Name", apexClass.getKey());
            record.put("Body", apexClass.getValue());
            store.upsert("ApexClass", "Name", record);
        }
        return "<result><done>true</done>" + Xml.element("id", id) + "<numberComponentErrors>0</numberComponentErrors>"
                + Xml.element("numberComponentsDeployed", total) + Xml.element("numberComponentsTotal", total)
                + "<status>Succeeded</status><success>true</success></result>";
    }
}
