/*
 * Provides dom4j helpers for parsing XML bytes through SecureXml's SAX reader, running XPath
 * queries, and normalising or pretty-printing documents. parseDocument throws
 * IllegalArgumentException on bad input, while tryParseDocument logs and returns null;
 * isValidXmlDocument relies on the latter. selectElements, selectNodes and extractValues first
 * rewrite XPath steps with the two NS patterns so that they match by element name whatever the
 * document's namespace declarations. prettyPrintXML runs normalizeXML, then an indenting
 * Transformer, then restores the source's own XML declaration.
 */
package com.garravan.commons;

import com.garravan.commons.xml.SecureXml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.DefaultElement;
import org.jaxen.JaxenException;
import org.jaxen.dom4j.Dom4jXPath;

@Slf4j
public abstract class XMLUtils {

    // used to rewrite xpath steps so that they match elements regardless of namespace declarations
    private static final Pattern NS_ELEMENT_WITHOUT_PREFIX_PATTERN = Pattern.compile("(?<!./)/([\\w-_.]+)(?!\\w*:)");
    private static final Pattern NS_ELEMENT_WITH_PREFIX_PATTERN = Pattern.compile("/(\\w+):([\\w-_.]+)");
    /**
     * Anchored with ^, so a declaration is found only at the very start of the text. A leading BOM
     * or whitespace hides it.
     */
    private static final Pattern XML_DECLARATION_PATTERN = Pattern.compile("^\\<\\?xml[ a-zA-Z0-9'\\.\"=\\-_]*\\?\\>");
    public static final String UTF8_BOM = "\uFEFF";

    /**
     * Every failure, including malformed XML, is logged and rethrown as IllegalArgumentException,
     * so callers need not handle checked parser exceptions.
     */
    public static Document parseDocument(byte[] xmlDocument) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(xmlDocument)) {
            SAXReader reader = SecureXml.newPayloadSaxReader();
            return reader.read(bais);
        } catch (Exception ex) {
            String errorMsg = String.format("Error while parsing xml document: %s", ex.getMessage());
            log.error(errorMsg, ex);
            throw new IllegalArgumentException(errorMsg, ex);
        }
    }

    /**
     * Takes the same path as parseDocument but returns null on failure, so it can be used as a
     * test of whether the bytes are XML.
     */
    public static Document tryParseDocument(byte[] xmlDocument) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(xmlDocument)) {
            SAXReader reader = SecureXml.newPayloadSaxReader();
            return reader.read(bais);
        } catch (Exception ex) {
            String errorMsg = String.format("Error while parsing document as xml: %s", ex.getMessage());
            log.warn(errorMsg, ex);
            return null;
        }
    }

    @Deprecated
    public static List<DefaultElement> selectElements(Document document, String xPathString) {
        List<DefaultElement> elements = new ArrayList<>();
        // An expression that does not compile or lacks a '/' yields an empty list rather than an
        // error.
        if (!isXPathString(xPathString)) {
            return elements;
        }

        try {
            if (StringUtils.isNotBlank(xPathString)) {
                xPathString = xPathString.replaceAll(NS_ELEMENT_WITH_PREFIX_PATTERN.pattern(), "/*[name()='$1:$2']");
                xPathString = xPathString.replaceAll(NS_ELEMENT_WITHOUT_PREFIX_PATTERN.pattern(), "/*[local-name()='$1']");
            }

            List result = document.createXPath(xPathString).selectNodes(document);
            for (Object item : result) {
                if (item instanceof DefaultElement) {
                    elements.add((DefaultElement) item);
                }
            }
            return elements;
        } catch (Exception ex) {
            String errorMsg = String.format("Error while fetching elements from document by xpath '%s': %s", xPathString, ex.getMessage());
            log.error(errorMsg, ex);
            throw new IllegalArgumentException(errorMsg, ex);
        }
    }

    /**
     * No filtering is done, so the list holds whatever node types the XPath selects. The cast to
     * List<T> is unchecked, and a wrong T only fails when the caller reads an element.
     */
    public static <T> List<T> selectNodes(Document document, String xPathString) {
        if (!isXPathString(xPathString)) {
            return new ArrayList<>();
        }

        try {
            if (StringUtils.isNotBlank(xPathString)) {
                xPathString = xPathString.replaceAll(NS_ELEMENT_WITH_PREFIX_PATTERN.pattern(), "/*[name()='$1:$2']");
                xPathString = xPathString.replaceAll(NS_ELEMENT_WITHOUT_PREFIX_PATTERN.pattern(), "/*[local-name()='$1']");
            }

            return (List<T>) (List<?>) document.createXPath(xPathString).selectNodes(document);
        } catch (Exception ex) {
            String errorMsg = String.format("Error while fetching nodes by xpath '%s': %s", xPathString, ex.getMessage());
            log.error(errorMsg, ex);
            throw new IllegalArgumentException(errorMsg, ex);
        }
    }

    public static List<String> selectElementsAsXML(byte[] xmlDocument, String xPathString) {
        List<String> elements = new ArrayList<>();
        if (!isXPathString(xPathString)) {
            return elements;
        }

        try {
            // This path uses the expression exactly as given, without the namespace rewriting.
            // Only element results are kept, each serialised with asXML.
            Document document = parseDocument(xmlDocument);
            List result = document.createXPath(xPathString).selectNodes(document);
            for (Object item : result) {
                if (item instanceof DefaultElement) {
                    elements.add(((DefaultElement) item).asXML());
                }
            }
            return elements;
        } catch (Exception ex) {
            String errorMsg = String.format("Error while parsing xml document by xpath '%s': %s", xPathString, ex.getMessage());
            log.error(errorMsg, ex);
            throw new IllegalArgumentException(errorMsg, ex);
        }
    }

    public static String prettyPrintXML(String xmlFile) {
        return prettyPrintXML(xmlFile, true);
    }

    public static String prettyPrintXML(String xmlFile, boolean trimWhitespacesBeforePrettyPrint) {
        try {
            // A BOM must be removed first, or the anchored declaration pattern would not see the
            // declaration.
            if (xmlFile.startsWith(XMLUtils.UTF8_BOM)) {
                xmlFile = xmlFile.substring(1);
            }

            // Captured before normalising so that the source's declaration, encoding included, can
            // be put back afterwards. It is empty when the source has none.
            String xmlDeclaration = getXmlDeclaration(xmlFile);
            if (StringUtils.isNoneBlank(xmlDeclaration)) {
                xmlDeclaration += "\n";
            }
            // The round trip through dom4j, with optional text trimming, discards the source's
            // whitespace layout before the Transformer re-indents.
            String normalized = normalizeXML(xmlFile.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8, trimWhitespacesBeforePrettyPrint);

            Source xmlInput = new StreamSource(new StringReader(normalized));
            StringWriter stringWriter = new StringWriter();
            StreamResult xmlOutput = new StreamResult(stringWriter);
            TransformerFactory transformerFactory = XmlTransformerFactory.newInstance();
            // Sets a two-space indent. This attribute is read by the JDK's built-in transformer
            // implementation.
            transformerFactory.setAttribute("indent-number", 2);
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(xmlInput, xmlOutput);
            String formattedXml = xmlOutput.getWriter().toString();

            // keep the original declaration instead of the one produced by the transformer
            Matcher formattedXmlMatcher = XML_DECLARATION_PATTERN.matcher(formattedXml);
            if (formattedXmlMatcher.find()) {
                // When the source had no declaration, xmlDeclaration is "" and replaceFirst simply
                // removes the transformer's declaration. The declaration pattern admits no '$' or
                // '\', so the replacement text is taken literally.
                formattedXml = formattedXmlMatcher.replaceFirst(xmlDeclaration);
            } else if (StringUtils.isNoneBlank(xmlDeclaration)) {
                // The transformer emitted no declaration but the source had one, so the source's
                // declaration is prepended.
                formattedXml = xmlDeclaration + formattedXml;
            }
            return formattedXml;
        } catch (Exception ex) {
            log.error("Error occurred while formatting xml: " + ex.getMessage(), ex);
            throw new IllegalArgumentException(ex);
        }
    }

    public static String getXmlDeclaration(String xmlFile) {
        Matcher xmlFileMatcher = XML_DECLARATION_PATTERN.matcher(xmlFile);
        boolean isContainXmlDeclaration = xmlFileMatcher.find();
        // Returns the exact declaration text, or an empty string when the text does not start with
        // one.
        return isContainXmlDeclaration ? xmlFile.substring(xmlFileMatcher.start(), xmlFileMatcher.end()) : "";
    }

    public static String normalizeXML(byte[] sourceDocument) throws IOException {
        return normalizeXML(sourceDocument, StandardCharsets.UTF_8, true);
    }

    /**
     * Parses and re-serialises the document with dom4j's default OutputFormat. A null charset
     * falls back to UTF-8, and malformed input surfaces as IllegalArgumentException from
     * parseDocument.
     */
    public static String normalizeXML(byte[] sourceDocument, Charset charset, boolean trimWhitespaces) throws IOException {
        if (charset == null) {
            charset = StandardCharsets.UTF_8;
        }

        Document document = parseDocument(sourceDocument);

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            OutputFormat format = new OutputFormat();
            format.setTrimText(trimWhitespaces);
            XMLWriter writer = new XMLWriter(baos, format);
            writer.write(document);
            // The writer is closed, flushing its output, before the buffer is read.
            writer.close();
            return baos.toString(charset.name());
        }
    }

    public static boolean isValidXmlDocument(byte[] file) {
        // Non-empty payloads shorter than four bytes whose first byte is not '<' throw on the
        // index check and land in the catch, which reports them as not XML. The fourth-byte case
        // covers, for example, a document after a three-byte UTF-8 BOM.
        try {
            // quick check before parsing: the document is expected to start with '<' at the first or fourth byte
            if (file == null || file.length <= 0 || file[0] == "<".getBytes("UTF-8")[0] || file[3] == "<".getBytes("UTF-8")[0]) {
                Document document = XMLUtils.tryParseDocument(file);
                if (document != null) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Malformed XML throws from parseDocument before any XPath work, and callers such as
     * DocumentHelper turn that into a fallback value.
     */
    public static String extractValues(String xPath, byte[] payload) {
        Document document = parseDocument(payload);

        try {
            if (StringUtils.isNotBlank(xPath)) {
                xPath = xPath.replaceAll(NS_ELEMENT_WITH_PREFIX_PATTERN.pattern(), "/*[name()='$1:$2']");
                xPath = xPath.replaceAll(NS_ELEMENT_WITHOUT_PREFIX_PATTERN.pattern(), "/*[local-name()='$1']");
            }

            Dom4jXPath path = new Dom4jXPath(xPath);
            // stringValueOf follows XPath string() rules. It returns the text of the first
            // selected node in document order, or an empty string when nothing matches.
            return path.stringValueOf(document);
        } catch (Exception ex) {
            log.error(String.format("Error occurred while extracting values from the document by xpath %s", xPath), ex);
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * True only when Jaxen compiles the expression and it contains a '/'. "Order" compiles but
     * gives false, "/a/b" gives true, and a syntax error gives false through JaxenException.
     */
    public static boolean isXPathString(String arg) {
        try {
            Dom4jXPath xPath = new Dom4jXPath(arg);
            if (!arg.contains("/")) {
                return false;
            }
            log.debug("'{}' - valid xPath", xPath.toString());
            return true;
        } catch (JaxenException ex) {
            return false;
        }
    }
}
