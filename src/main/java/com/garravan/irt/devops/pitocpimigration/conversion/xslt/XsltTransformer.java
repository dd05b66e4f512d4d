package com.garravan.irt.devops.pitocpimigration.conversion.xslt;

import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.model.edge.AdditionalContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs the XSLT template of a channel over the PI channel XML and reads its output. The output lists the
 * adapter parameters as property elements (key and value), and may hold externalProperty, externalCallType,
 * addScheduler, contentModifierBeforeConnection/contentModifierAfterConnection and message (with a type
 * attribute) elements.
 */
public class XsltTransformer {

    public XlstTransformationResult transform(String xsltPayload, byte[] channelPayload, Map<String, Object> parameters) throws Exception {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        Transformer transformer = transformerFactory.newTransformer(new StreamSource(new StringReader(xsltPayload)));
        if (parameters != null) {
            parameters.forEach((key, value) -> {
                if (value != null) {
                    transformer.setParameter(key, value);
                }
            });
        }
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        documentBuilderFactory.setNamespaceAware(true);
        Document output = documentBuilderFactory.newDocumentBuilder().newDocument();
        transformer.transform(new StreamSource(new ByteArrayInputStream(channelPayload)), new DOMResult(output));
        return readResult(output);
    }

    private XlstTransformationResult readResult(Document output) {
        XlstTransformationResult result = new XlstTransformationResult();
        for (Element property : elements(output, "property")) {
            result.getExtensionElements().put(childText(property, "key"), StringUtils.defaultString(childText(property, "value")));
        }
        for (Element property : elements(output, "externalProperty")) {
            result.getExternalProperties().put(childText(property, "key"), StringUtils.defaultString(childText(property, "value")));
        }
        for (Element element : elements(output, "externalCallType")) {
            result.setExternalCallType(element.getTextContent().trim());
        }
        for (Element element : elements(output, "addScheduler")) {
            result.setAddScheduler(Boolean.parseBoolean(element.getTextContent().trim()));
        }
        for (Element element : elements(output, "contentModifierBeforeConnection")) {
            result.setContentModifierBeforeConnection(readContentModifier(element));
        }
        for (Element element : elements(output, "contentModifierAfterConnection")) {
            result.setContentModifierAfterConnection(readContentModifier(element));
        }
        for (Element element : elements(output, "message")) {
            MigrationLogType type = MigrationLogType.valueOf(StringUtils.defaultIfBlank(element.getAttribute("type"), MigrationLogType.INFO.name()));
            result.getMigrationLogTypeToMessagesMap().computeIfAbsent(type, t -> new ArrayList<>()).add(element.getTextContent().trim());
        }
        return result;
    }

    private AdditionalContentModifier readContentModifier(Element element) {
        String bodyType = childText(element, "bodyType");
        return new AdditionalContentModifier(
            childText(element, "name"),
            childText(element, "headers"),
            childText(element, "properties"),
            StringUtils.isBlank(bodyType) ? null : ContentModifierBodyType.valueOf(bodyType.trim().toUpperCase()),
            childText(element, "body")
        );
    }

    private static List<Element> elements(Document document, String localName) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = document.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private static String childText(Element parent, String localName) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element element && localName.equals(element.getLocalName())) {
                return element.getTextContent();
            }
        }
        return null;
    }
}
