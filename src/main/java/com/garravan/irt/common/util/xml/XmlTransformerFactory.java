package com.garravan.irt.common.util.xml;

import javax.xml.transform.TransformerFactory;

/**
 * Creates transformer factories that never fetch external DTDs or stylesheets.
 */
public final class XmlTransformerFactory {

    private XmlTransformerFactory() {
    }

    public static TransformerFactory newInstance() {
        return com.garravan.commons.XmlTransformerFactory.newInstance();
    }
}
