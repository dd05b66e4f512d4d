package com.garravan.irt.common.util.xml;

import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;

/**
 * JDOM2 builders hardened against external entity (XXE) attacks.
 */
public final class SecureSaxBuilder {

    private SecureSaxBuilder() {
    }

    /**
     * A non-validating builder for message payloads: DOCTYPE allowed, external entities and DTDs
     * never loaded.
     */
    public static SAXBuilder newPayloadSaxBuilder() {
        SAXBuilder builder = new SAXBuilder(XMLReaders.NONVALIDATING);
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        builder.setExpandEntities(false);
        return builder;
    }
}
