package com.garravan.irt.changetracking;

import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.dto.response.ComparisonResultIFlowsPartsResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.FileTypeExtensionUtils;
import com.garravan.irt.common.util.bpmn.BpmnUtils;
import com.garravan.irt.common.util.xml.XmlJdom2Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.springframework.stereotype.Service;

/**
 * Compares versions of tracked objects given as payloads: a line diff report of two payloads,
 * optionally of the simplified iFlow models (process model without diagram layout), and the
 * element-by-element comparison of two iFlow models.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectVersionsComparisonService implements TrackedObjectsComparisonServiceFacade {

    /**
     * Namespace of the BPMN diagram interchange part (shapes, edges, coordinates).
     */
    private static final String BPMN_DI_NAMESPACE = "http://www.omg.org/spec/BPMN/20100524/DI";
    private static final String NAME_ATTRIBUTE = "name";

    private final DiffHelper diffHelper;

    @Override
    public DiffReport compareAndBuildReport(byte[] oldPayload, byte[] newPayload, FileType fileType) {
        return diffHelper.compareAndBuildReport(oldPayload, newPayload, fileType);
    }

    /**
     * The file type, when not given, follows the content types; two different content types are
     * compared as text. A simplified diff applies to iFlows only.
     */
    @Override
    public DiffReport compareAndBuildReport(TrackedObject oldTrackedObject, TrackedObject newTrackedObject, byte[] oldPayload, byte[] newPayload,
                                            String newObjectName, String newPackageName, FileType fileType, String oldContentType,
                                            String newContentType, String organizationId, boolean simplifiedPayloadDiff) {
        log.debug("#compareAndBuildReport: old object {}, new object {}, new name {}, new package {}, file type {}, content types {}/{}, organization {}, simplified {}",
            oldTrackedObject != null ? oldTrackedObject.getId() : null,
            newTrackedObject != null ? newTrackedObject.getId() : null,
            newObjectName, newPackageName, fileType, oldContentType, newContentType, organizationId, simplifiedPayloadDiff);
        FileType resolvedFileType = fileType;
        if (resolvedFileType == null) {
            if (StringUtils.isNotBlank(oldContentType) && StringUtils.isNotBlank(newContentType) && !oldContentType.equals(newContentType)) {
                resolvedFileType = FileType.TEXT;
            } else {
                String contentType = StringUtils.defaultIfBlank(newContentType, oldContentType);
                resolvedFileType = StringUtils.isNotBlank(contentType) ? FileTypeExtensionUtils.getFileType(contentType) : FileType.TEXT;
            }
        }
        byte[] oldPayloadToCompare = oldPayload;
        byte[] newPayloadToCompare = newPayload;
        if (simplifiedPayloadDiff && isIFlow(oldTrackedObject, newTrackedObject)) {
            oldPayloadToCompare = simplifyIFlowModel(oldPayload);
            newPayloadToCompare = simplifyIFlowModel(newPayload);
            resolvedFileType = FileType.XML;
        }
        return diffHelper.compareAndBuildReport(oldPayloadToCompare, newPayloadToCompare, resolvedFileType);
    }

    /**
     * One entry per element name (the elements of both models, old ones first, when no names are
     * given): the element with its content as pretty XML on each side, null where a side lacks it.
     */
    @Override
    public ComparisonResultIFlowsPartsResponse compareSimplifiedIFlowPartsPayloadVersions(byte[] oldBpmnModel, byte[] newBpmnModel, List<String> elementNames) {
        Map<String, String> oldElements = collectNamedElements(oldBpmnModel);
        Map<String, String> newElements = collectNamedElements(newBpmnModel);
        Set<String> namesToCompare = new LinkedHashSet<>();
        if (CollectionUtils.isNotEmpty(elementNames)) {
            namesToCompare.addAll(elementNames);
        } else {
            namesToCompare.addAll(oldElements.keySet());
            namesToCompare.addAll(newElements.keySet());
        }
        ComparisonResultIFlowsPartsResponse response = new ComparisonResultIFlowsPartsResponse();
        for (String elementName : namesToCompare) {
            String oldContent = oldElements.get(elementName);
            String newContent = newElements.get(elementName);
            response.getElementComparisons().add(new ComparisonResultIFlowsPartsResponse.ElementComparison(
                elementName, oldContent, newContent, Objects.equals(oldContent, newContent)
            ));
        }
        return response;
    }

    private static boolean isIFlow(TrackedObject oldTrackedObject, TrackedObject newTrackedObject) {
        TrackedObject trackedObject = newTrackedObject != null ? newTrackedObject : oldTrackedObject;
        return trackedObject == null || TrackedObjectType.CPI_IFLOW.equals(trackedObject.getObjectType());
    }

    /**
     * The process model with subprocesses expanded and the diagram layout left out.
     */
    private static byte[] simplifyIFlowModel(byte[] bpmnModel) {
        if (ArrayUtils.isEmpty(bpmnModel)) {
            return bpmnModel;
        }
        Document document = parseIFlowModel(bpmnModel);
        return new XMLOutputter(Format.getPrettyFormat()).outputString(document).getBytes(StandardCharsets.UTF_8);
    }

    private static Document parseIFlowModel(byte[] bpmnModel) {
        try {
            Document document = XmlJdom2Utils.getDocument(BpmnUtils.expandSubprocesses(bpmnModel));
            removeDiagramElements(document.getRootElement());
            return document;
        } catch (IOException | JDOMException ex) {
            throw new ApplicationException("Cannot parse iFlow model: " + ex.getMessage(), ex);
        }
    }

    private static void removeDiagramElements(Element element) {
        for (Element child : List.copyOf(element.getChildren())) {
            if (BPMN_DI_NAMESPACE.equals(child.getNamespaceURI())) {
                element.removeContent(child);
            } else {
                removeDiagramElements(child);
            }
        }
    }

    /**
     * The elements of the model that carry a name (steps, events, adapters as message flows ...),
     * by name; the first of several elements of one name is kept.
     */
    private static Map<String, String> collectNamedElements(byte[] bpmnModel) {
        Map<String, String> namedElements = new LinkedHashMap<>();
        if (ArrayUtils.isEmpty(bpmnModel)) {
            return namedElements;
        }
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        for (Element element : parseIFlowModel(bpmnModel).getRootElement().getDescendants(org.jdom2.filter.Filters.element())) {
            String name = element.getAttributeValue(NAME_ATTRIBUTE);
            if (StringUtils.isNotBlank(name) && !namedElements.containsKey(name)) {
                namedElements.put(name, outputter.outputString(element));
            }
        }
        return namedElements;
    }
}
