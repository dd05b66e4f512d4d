package com.garravan.irt.common.util.bpmn;

import com.garravan.irt.common.util.xml.XmlJdom2Utils;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * This is util class responsible for BPMN process mutation.
 *
 */
@Slf4j
public class BpmnUtils {

    /**
     * Expands all expandable model elements in BPMN2 XML
     * For now only subprocess.
     *
     * @param xmlByteArray byte array of BPMN2 XML
     * @return byte array of expanded BPMN2 XML
     */
    public static byte[] expandSubprocesses(byte[] xmlByteArray) throws IOException, JDOMException {

        Document document = XmlJdom2Utils.getDocument(xmlByteArray);
        return expandSubprocesses(document);
    }

    /**
     * Expands all expandable model elements in BPMN2 XML
     * For now only subprocess.
     *
     * @param bpmn2Document bpmn2 document
     * @return byte array of expanded BPMN2 XML
     */
    public static byte[] expandSubprocesses(Document bpmn2Document) throws IOException {

        // Matches by local name only, so subprocesses are found whatever namespace prefix the
        // document uses; nested subprocesses are matched too.
        List<Element> subprocessElements = XmlJdom2Utils.getElementsByXPath(bpmn2Document, "//*[local-name()='subProcess']");

        for (Element subprocessElement : subprocessElements) {
            String subprocessId = subprocessElement.getAttributeValue("id");
            // The id is put into the XPath unescaped, so an id containing a single quote breaks
            // the expression; a missing id yields an empty match.
            Optional<Element> subprocessBpmnShapeElement = XmlJdom2Utils.getSingleElementByXPath(
                bpmn2Document,
                String.format("//*[local-name()='BPMNShape' and @bpmnElement='%s']", subprocessId)
            );

            // A subprocess without a diagram shape is logged and skipped rather than failing the
            // whole document.
            if (subprocessBpmnShapeElement.isPresent()) {
                subprocessBpmnShapeElement.get().setAttribute("isExpanded", "true");
            } else {
                log.error("Can't find BPMNShape for {}", subprocessId);
            }
        }
        // Serialized through the shared outputter, so the result is pretty-printed without an XML
        // declaration.
        return XmlJdom2Utils.xmlDocumentToByteArray(bpmn2Document);
    }
}
