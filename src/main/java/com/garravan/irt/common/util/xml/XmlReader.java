/*
 * Parses XML bytes into a W3C DOM Document with the strict document builder from SecureXml and
 * closes the stream afterwards; malformed input surfaces as SAXException.
 */
package com.garravan.irt.common.util.xml;

import com.garravan.commons.xml.SecureXml;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XmlReader {

    public static Document parse(byte[] xmlDocument) throws IOException, ParserConfigurationException, SAXException {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(xmlDocument)) {
            return SecureXml.newStrictDocumentBuilder().parse(bais);
        }
    }
}
