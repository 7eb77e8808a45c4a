// Stand-in of the CRM web service: small helpers to read and write the XML it speaks.
package standin.crm;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Xml {

    private Xml() {
    }

    public static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in);
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** {@code <name>value</name>}, or nothing for a null value. */
    public static String element(String name, Object value) {
        return value == null ? "" : "<" + name + ">" + escape(String.valueOf(value)) + "</" + name + ">";
    }

    /** The element children of a node, in order. */
    public static List<Element> children(Node node) {
        List<Element> result = new ArrayList<>();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                result.add((Element) child);
            }
        }
        return result;
    }

    /** The element children with a local name. */
    public static List<Element> children(Node node, String localName) {
        List<Element> result = new ArrayList<>();
        for (Element child : children(node)) {
            if (localName.equals(child.getLocalName())) {
                result.add(child);
            }
        }
        return result;
    }

    /** The text of the first child with a local name, or null. */
    public static String text(Node node, String localName) {
        List<Element> found = children(node, localName);
        return found.isEmpty() ? null : found.get(0).getTextContent();
    }

    /** True when an element carries xsi:nil="true". */
    public static boolean isNil(Element element) {
        return "true".equals(element.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"));
    }
}
