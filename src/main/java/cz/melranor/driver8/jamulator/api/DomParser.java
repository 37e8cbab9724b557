/*
 * Parses XML text into a dom4j Document and runs XPath queries against it with one namespace
 * prefix bound. A new SAXReader and a new XPath are built on each call, so nothing is shared
 * between calls.
 */
package cz.melranor.driver8.jamulator.api;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.xpath.DefaultXPath;

public abstract class DomParser {

    public static Document getDomFromXml(String xmlString) {
        try {
            SAXReader reader = new SAXReader();
            // Do not resolve external entities or DTDs
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return reader.read(new StringReader(xmlString));
        } catch (Exception e) {
            // Parse failures and unsupported reader features surface as an unchecked
            // RuntimeException that wraps the cause.
            throw new RuntimeException(e);
        }
    }

    public static List<Node> selectNodes(Document document, String xpath, String namespacePrefix, String namespaceUri) {
        return getDefaultXpath(xpath, namespacePrefix, namespaceUri).selectNodes(document);
    }

    public static Node selectSingleNode(Document document, String xpath, String namespacePrefix, String namespaceUri) {
        return getDefaultXpath(xpath, namespacePrefix, namespaceUri).selectSingleNode(document);
    }

    private static DefaultXPath getDefaultXpath(String xpath, String namespacePrefix, String namespaceUri) {
        DefaultXPath defaultXPath = new DefaultXPath(xpath);
        // Exactly one prefix is bound per query. A TreeMap with natural ordering throws
        // NullPointerException on a null key, so the prefix must not be null.
        Map<String, String> namespaces = new TreeMap<>();
        namespaces.put(namespacePrefix, namespaceUri);
        defaultXPath.setNamespaceURIs(namespaces);
        return defaultXPath;
    }

}
