package com.garravan.irt.cpi.integration.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.BaseElement;
import org.camunda.bpm.model.xml.instance.DomElement;

/**
 * Helpers for the BPMN model of a Cloud Integration iFlow.
 */
public final class CpiIFlowUtils {

    private CpiIFlowUtils() {
    }

    /**
     * The ifl:property key/value pairs in the extension elements of a BPMN element (channel, step,
     * participant ...), in document order.
     */
    public static Map<String, String> getProperties(BaseElement element, BpmnModelInstance bpmnModelInstance) {
        Map<String, String> properties = new LinkedHashMap<>();
        DomElement domElement = element.getDomElement();
        for (DomElement extensionElements : domElement.getChildElements()) {
            if (!"extensionElements".equals(extensionElements.getLocalName())) {
                continue;
            }
            for (DomElement property : extensionElements.getChildElements()) {
                if (!"property".equals(property.getLocalName())) {
                    continue;
                }
                String key = null;
                String value = null;
                for (DomElement keyOrValue : property.getChildElements()) {
                    if ("key".equals(keyOrValue.getLocalName())) {
                        key = keyOrValue.getTextContent().trim();
                    } else if ("value".equals(keyOrValue.getLocalName())) {
                        value = keyOrValue.getTextContent();
                    }
                }
                if (key != null) {
                    properties.put(key, value);
                }
            }
        }
        return properties;
    }
}
