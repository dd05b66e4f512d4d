/*
 * Static helpers that parse XML bytes into JDOM documents, find elements and attributes by XPath
 * or by name, serialize elements and documents back to strings or bytes, and swap a namespace
 * across an element tree. Every serialization method uses one shared outputter configured in the
 * static block, so all output has the same pretty layout and passes through
 * CustomXMLOutputProcessor. The throwing lookup variants wrap the Optional-returning ones and turn
 * absence into IllegalArgumentException.
 */
package com.garravan.irt.common.util.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

@Slf4j
public class XmlJdom2Utils {

    /**
     * Configured once when the class loads and only read afterwards by the serialization methods.
     */
    private static final XMLOutputter XML_OUTPUTTER;

    static {
        XML_OUTPUTTER = new XMLOutputter();
        XML_OUTPUTTER.setXMLOutputProcessor(new CustomXMLOutputProcessor());
        // Uses a four-space indent, omits the XML declaration and writes the platform line
        // separator, so the output bytes differ between Windows and Unix hosts.
        XML_OUTPUTTER.setFormat(Format.getPrettyFormat()
            .setIndent("    ").setOmitDeclaration(true).setLineSeparator(System.lineSeparator()));
    }

    private XmlJdom2Utils() {
    }

    /**
     * Compiles the expression on every call and returns the first element in document order.
     * Matches that are not elements are filtered out, and no match gives an empty Optional. The
     * context may be any JDOM node XPath accepts, such as a Document or an Element.
     */
    public static Optional<Element> getSingleElementByXPath(Object document, String xPath) {
        XPathFactory xPathFactory = XPathFactory.instance();
        XPathExpression<Element> elementXPath = xPathFactory.compile(xPath, Filters.element());
        Element element = elementXPath.evaluateFirst(document);
        return Optional.ofNullable(element);
    }

    /**
     * Builds its error message from the XPath text, so the exception names the expression that
     * found nothing.
     */
    public static Element getSingleElementByXPathOrThrowExceptionIfNotFound(Object document, String xPath) {
        Optional<Element> singleElementByXPath = getSingleElementByXPath(document, xPath);
        return singleElementByXPath.orElseThrow(() -> new IllegalArgumentException(String.format("Can't find element by xpath %s", xPath)));
    }

    public static Element getSingleElementByXPathOrThrowExceptionIfNotFound(Object document, String xPath, Namespace ns) {
        Optional<Element> singleElementByXPath = getSingleElementByXPath(document, xPath, ns);
        return singleElementByXPath.orElseThrow(() -> new IllegalArgumentException(String.format("Can't find element by xpath %s", xPath)));
    }

    /**
     * Binds the given namespace so that prefixed steps in the expression resolve; the null
     * argument passes no XPath variables.
     */
    public static Optional<Element> getSingleElementByXPath(Object document, String xPath, Namespace namespace) {
        XPathFactory xPathFactory = XPathFactory.instance();
        XPathExpression<Element> elementXPath = xPathFactory.compile(xPath, Filters.element(), null, namespace);
        Element element = elementXPath.evaluateFirst(document);
        return Optional.ofNullable(element);
    }

    /**
     * Returns every matching element, or an empty list when nothing matches.
     */
    public static List<Element> getElementsByXPath(Object document, String xPath) {
        XPathFactory xPathFactory = XPathFactory.instance();
        XPathExpression<Element> elementXPath = xPathFactory.compile(xPath, Filters.element());
        return elementXPath.evaluate(document);
    }

    public static List<Element> getElementsByXPath(Object document, String xPath, Namespace namespace) {
        XPathFactory xPathFactory = XPathFactory.instance();
        XPathExpression<Element> elementXPath = xPathFactory.compile(xPath, Filters.element(), null, namespace);
        return elementXPath.evaluate(document);
    }

    /**
     * Builds through the SAX builder from SecureSaxBuilder and closes the stream afterwards;
     * malformed input surfaces as JDOMException.
     */
    public static Document getDocument(byte[] document) throws IOException, JDOMException {
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(document)) {
            return SecureSaxBuilder.newPayloadSaxBuilder().build(inputStream);
        }
    }

    /**
     * Looks up the attribute in no namespace only, so a prefixed attribute with the same local
     * name is not found.
     */
    public static Optional<Attribute> getAttribute(Element element, String attributeName) {
        Attribute attribute = element.getAttribute(attributeName);
        return Optional.ofNullable(attribute);
    }

    public static String getAttributeValueOrThrowExceptionIfNotFound(Element element, String attributeName) {
        Optional<Attribute> attribute = getAttribute(element, attributeName);
        return attribute
            .orElseThrow(() -> new IllegalArgumentException(String.format("Can't find attribute with name %s", attributeName)))
            .getValue();
    }

    /**
     * Rethrows the checked IOException as an unchecked IllegalArgumentException and keeps it as
     * the cause.
     */
    public static String xmlElementToStringSuppressingIOException(Element element) {
        try {
            return xmlElementToString(element);
        } catch (IOException ex) {
            throw new IllegalArgumentException("Can't write XML element as string", ex);
        }
    }

    public static byte[] xmlElementToByteArraySuppressingIOException(Element element) {
        try {
            return xmlElementToByteArray(element);
        } catch (IOException ex) {
            throw new IllegalArgumentException("Can't write XML element as byte array", ex);
        }
    }

    public static String xmlElementToString(Element element) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            XML_OUTPUTTER.output(element, baos);
            // Decoded with the outputter's own format encoding, matching the bytes it writes.
            return baos.toString(XML_OUTPUTTER.getFormat().getEncoding());
        }
    }

    /**
     * The bytes are in the format's encoding, which the pretty format sets to UTF-8.
     */
    public static byte[] xmlElementToByteArray(Element element) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            XML_OUTPUTTER.output(element, baos);
            return baos.toByteArray();
        }
    }

    /**
     * Serializes the whole document rather than one element; the format still leaves out the XML
     * declaration.
     */
    public static String xmlDocumentToString(Document document) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            XML_OUTPUTTER.output(document, baos);
            return baos.toString(XML_OUTPUTTER.getFormat().getEncoding());
        }
    }

    public static byte[] xmlDocumentToByteArray(Document document) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            XML_OUTPUTTER.output(document, baos);
            return baos.toByteArray();
        }
    }

    /**
     * Method for updating namespaces according to provided params,
     * can be used to change root namespace of document and to replace root namespace prefix with import namespace
     *
     *
     * @param currentElement - current document element, use only document.getRootElement() in first call
     * @param sourceNamespace - namespace which must be replaced, can be initially document namespace or any imported namespace
     * @param targetNamespace - namespace which we want to put instead of sourceNamespace
     */
    public static void updateRootNsPrefixRecursively(
        final Element currentElement,
        final Namespace sourceNamespace,
        final Namespace targetNamespace
    ) {
        // Matches by prefix only, not by URI. With source prefix "bpmn2", an element bpmn2:process
        // moves to the target namespace, while children under other prefixes keep theirs. An empty
        // source prefix matches every unprefixed element.
        if (currentElement.getNamespacePrefix().equals(sourceNamespace.getPrefix())) {
            currentElement.setNamespace(targetNamespace);
        }
        // Walks element children depth first and leaves attributes untouched, adding one stack
        // frame per level of nesting.
        for (Element childElement : currentElement.getChildren()) {
            updateRootNsPrefixRecursively(childElement, sourceNamespace, targetNamespace);
        }
    }
}
