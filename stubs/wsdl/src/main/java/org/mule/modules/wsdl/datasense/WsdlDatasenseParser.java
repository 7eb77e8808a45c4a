// Stand-in for the outside WSDL library's metadata parser: only the members the connector uses.
package org.mule.modules.wsdl.datasense;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads WSDL 1.1 documents and gives one key "service||operation" for each operation of the port
 * type bound by each port of each service.
 */
public class WsdlDatasenseParser {

    private static final String WSDL = "http://schemas.xmlsoap.org/wsdl/";

    private final List<MetadataKey> keys = new ArrayList<>();

    /** The category and options only label the keys in the library; they are not used here. */
    public void addMetadata(List<URL> wsdlUrls, String category, Map<String, Object> options)
            throws WsdlDatasenseException {
        for (URL url : wsdlUrls) {
            Element definitions;
            try (InputStream in = url.openStream()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                definitions = factory.newDocumentBuilder().parse(in).getDocumentElement();
            } catch (Exception e) {
                throw new WsdlDatasenseException("Unable to read WSDL " + url, e);
            }
            if (!WSDL.equals(definitions.getNamespaceURI()) || !"definitions".equals(definitions.getLocalName())) {
                throw new WsdlDatasenseException("Not a WSDL 1.1 document: " + url);
            }
            for (Element service : elements(definitions, "service")) {
                for (Element port : elements(service, "port")) {
                    Element binding = named(definitions, "binding", port.getAttribute("binding"));
                    Element portType = binding == null ? null : named(definitions, "portType", binding.getAttribute("type"));
                    if (portType == null) {
                        throw new WsdlDatasenseException("Unresolved binding of port " + port.getAttribute("name") + " in " + url);
                    }
                    for (Element operation : elements(portType, "operation")) {
                        keys.add(MetadataKeyBuilder.newKey(service.getAttribute("name") + "||" + operation.getAttribute("name")).build());
                    }
                }
            }
        }
    }

    public List<MetadataKey> getMetaDataKeys() {
        return keys;
    }

    private static List<Element> elements(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagNameNS(WSDL, localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getParentNode() == parent) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    /** The top-level element of a kind whose name is the local part of a QName reference. */
    private static Element named(Element definitions, String localName, String qname) {
        String name = qname.substring(qname.indexOf(':') + 1);
        for (Element element : elements(definitions, localName)) {
            if (name.equals(element.getAttribute("name"))) {
                return element;
            }
        }
        return null;
    }
}
