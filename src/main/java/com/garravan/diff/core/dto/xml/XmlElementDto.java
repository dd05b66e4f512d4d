/*
 * Wraps a dom4j Element for diffing with a random UUID id, a DiffType starting at NONE, an
 * encoding and attributes; child wrappers are built lazily.
 */
package com.garravan.diff.core.dto.xml;

import com.garravan.diff.core.enumeration.DiffType;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.dom4j.Element;

@Getter
@Setter
@ToString(of = {"id", "currentElement", "diffType"})
public class XmlElementDto {

    private String id = UUID.randomUUID().toString();
    private Element currentElement;
    private XmlElementDto targetXmlElementDto;
    private DiffType diffType = DiffType.NONE;

    private Charset encoding;

    private List<XmlElementDto> children;
    private List<XmlAttributeDto> attributes = new ArrayList<>();

    // Builds children once from currentElement's direct child elements, so currentElement must be
    // set by then; each child inherits this encoding and builds its own children only when asked.
    public List<XmlElementDto> getChildren() {
        if (children == null) {
            children = new ArrayList<>();
            for (Element childElement : currentElement.elements()) {
                XmlElementDto childXmlElementDto = new XmlElementDto();
                childXmlElementDto.setEncoding(getEncoding());
                childXmlElementDto.setCurrentElement(childElement);
                children.add(childXmlElementDto);
            }
        }
        return children;
    }

    // Returns null until getChildren has run, and never builds them itself.
    public List<XmlElementDto> getAlreadyInitializedChildren() {
        return children;
    }
}
