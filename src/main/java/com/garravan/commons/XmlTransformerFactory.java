package com.garravan.commons;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerFactory;

/**
 * Creates the JDK default transformer factory, set never to fetch external DTDs or stylesheets.
 */
public final class XmlTransformerFactory {

    private XmlTransformerFactory() {
    }

    public static TransformerFactory newInstance() {
        TransformerFactory factory = TransformerFactory.newDefaultInstance();
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        return factory;
    }
}
