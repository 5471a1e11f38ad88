/*
 * Parses a file once at construction and then answers XPath lookups against it, returning null
 * instead of throwing for every failure.
 */
package app.scan;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An XML file parsed into a DOM that answers XPath queries.
 */
public final class XmlDocument {
    /**
     * Null when the file could not be read or parsed.
     */
    public final Document dom;

    public XmlDocument(File file) {
        Document parsed = null;
        try {
            // Builder setup errors are caught here as well as read and parse errors, and every one
            // of them leaves dom null.
            parsed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (Exception e) {
            // unreadable or malformed file: dom stays null
        }
        this.dom = parsed;
    }

    /**
     * Text content of the first node the expression selects, or null when nothing matches, the
     * expression is invalid or the document did not parse.
     */
    public final String evaluate(String expression) {
        if (dom == null) {
            return null;
        }
        try {
            // A fresh XPath object is made per call, so calls share no evaluation state; NODE
            // returns the first match in document order.
            Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(expression, dom, XPathConstants.NODE);
            // getTextContent joins the text of all descendants, so an element with children yields
            // their combined text.
            return node == null ? null : node.getTextContent();
        } catch (XPathExpressionException e) {
            return null;
        }
    }
}
