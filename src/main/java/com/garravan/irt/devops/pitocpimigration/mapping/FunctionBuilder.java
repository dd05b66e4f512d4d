package com.garravan.irt.devops.pitocpimigration.mapping;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the data of a user-defined function from its element in the function library XML: the name, title and
 * return type (attributes or child elements), the argument (or parameter) elements and the implementation (or
 * body) text.
 */
public class FunctionBuilder {

    public FunctionData build(Element functionElement) {
        FunctionData functionData = new FunctionData();
        functionData.setName(valueOf(functionElement, "name"));
        functionData.setTitle(valueOf(functionElement, "title"));
        functionData.setReturnType(StringUtils.defaultIfEmpty(valueOf(functionElement, "returnType"), "String"));
        for (Node child = functionElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element element) {
                String localName = element.getLocalName();
                if ("argument".equalsIgnoreCase(localName) || "parameter".equalsIgnoreCase(localName)) {
                    functionData.getArguments().add(new FunctionData.Argument(
                        valueOf(element, "name"), StringUtils.defaultIfEmpty(valueOf(element, "type"), "String")));
                } else if ("implementation".equalsIgnoreCase(localName) || "body".equalsIgnoreCase(localName)) {
                    functionData.setBody(element.getTextContent());
                }
            }
        }
        return functionData;
    }

    private static String valueOf(Element element, String name) {
        if (element.hasAttribute(name)) {
            return element.getAttribute(name);
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element childElement && name.equalsIgnoreCase(childElement.getLocalName())) {
                return childElement.getTextContent().trim();
            }
        }
        return null;
    }
}
