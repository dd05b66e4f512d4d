package com.garravan.commons.xml;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Factories of XML parsers hardened against external entity (XXE) and entity expansion attacks.
 * Payload parsers accept a DOCTYPE but never load external entities or DTDs; strict parsers
 * reject any DOCTYPE.
 */
public final class SecureXml {

    private static final String FEATURE_DISALLOW_DOCTYPE = "http://apache.org/xml/features/disallow-doctype-decl";
    private static final String FEATURE_EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
    private static final String FEATURE_EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";
    private static final String FEATURE_LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    private SecureXml() {
    }

    /**
     * A namespace-aware dom4j reader for message payloads: DOCTYPE allowed, external entities and
     * DTDs never loaded.
     */
    public static SAXReader newPayloadSaxReader() {
        try {
            SAXReader reader = new SAXReader();
            reader.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            reader.setFeature(FEATURE_EXTERNAL_GENERAL_ENTITIES, false);
            reader.setFeature(FEATURE_EXTERNAL_PARAMETER_ENTITIES, false);
            reader.setFeature(FEATURE_LOAD_EXTERNAL_DTD, false);
            reader.setEntityResolver((publicId, systemId) -> new org.xml.sax.InputSource(new java.io.StringReader("")));
            return reader;
        } catch (SAXException ex) {
            throw new IllegalStateException("Couldn't configure a secure SAX reader", ex);
        }
    }

    /**
     * A namespace-aware DOM builder that rejects any DOCTYPE.
     */
    public static DocumentBuilder newStrictDocumentBuilder() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature(FEATURE_DISALLOW_DOCTYPE, true);
            factory.setFeature(FEATURE_EXTERNAL_GENERAL_ENTITIES, false);
            factory.setFeature(FEATURE_EXTERNAL_PARAMETER_ENTITIES, false);
            factory.setFeature(FEATURE_LOAD_EXTERNAL_DTD, false);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            throw new IllegalStateException("Couldn't configure a secure document builder", ex);
        }
    }
}
