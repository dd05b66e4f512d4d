package com.garravan.irt.testing.testcase.result.comparison;

import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.util.bpmn.BpmnUtils;
import com.garravan.irt.common.util.xml.XmlJdom2Utils;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.springframework.stereotype.Service;

/**
 * Compares versions of tracked objects. So far: the simplified iFlow comparison, which diffs the
 * process model of two iFlow versions without its diagram layout.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsComparisonService {

    /**
     * Namespace of the BPMN diagram interchange part (shapes, edges, coordinates).
     */
    private static final String BPMN_DI_NAMESPACE = "http://www.omg.org/spec/BPMN/20100524/DI";

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final DiffHelper diffHelper = new DiffHelper();

    /**
     * Diffs the process models of two iFlow versions: subprocesses expanded, diagram layout left
     * out. Unless keepOrderOfTrackedObjects is set, the older revision is the old side.
     */
    public DiffReport compareSimplifiedIFlowPayloadVersions(
        String firstObjectId,
        String secondObjectId,
        boolean keepOrderOfTrackedObjects,
        String organizationId
    ) throws IOException {
        log.debug("#compareSimplifiedIFlowPayloadVersions firstObjectId={} secondObjectId={} keepOrder={} organizationId={}",
            firstObjectId, secondObjectId, keepOrderOfTrackedObjects, organizationId);
        TrackedObject oldObject = loadWithPayload(firstObjectId, organizationId);
        TrackedObject newObject = loadWithPayload(secondObjectId, organizationId);
        if (!keepOrderOfTrackedObjects && oldObject.getRevision() > newObject.getRevision()) {
            TrackedObject swap = oldObject;
            oldObject = newObject;
            newObject = swap;
        }
        return diffHelper.compareAndBuildReport(simplify(oldObject), simplify(newObject), FileType.XML);
    }

    private TrackedObject loadWithPayload(String trackedObjectId, String organizationId) {
        TrackedObject trackedObject = trackedObjectSearchService.getByIdAndOrganizationIdWithPayload(trackedObjectId, organizationId, false);
        if (trackedObject == null) {
            throw new ApplicationException("Tracked object not found: " + trackedObjectId);
        }
        return trackedObject;
    }

    private static byte[] simplify(TrackedObject trackedObject) throws IOException {
        BlobStoreEntry payloadEntry = trackedObject.getPayloadEntry();
        if (payloadEntry == null || payloadEntry.getPayload() == null) {
            return new byte[0];
        }
        try {
            byte[] expanded = BpmnUtils.expandSubprocesses(payloadEntry.getDecompressedPayload());
            Document document = XmlJdom2Utils.getDocument(expanded);
            removeDiagramElements(document.getRootElement());
            return new XMLOutputter(Format.getPrettyFormat()).outputString(document).getBytes(StandardCharsets.UTF_8);
        } catch (JDOMException exception) {
            throw new IOException("Cannot parse iFlow model of tracked object " + trackedObject.getId(), exception);
        }
    }

    private static void removeDiagramElements(Element element) {
        List<Element> children = List.copyOf(element.getChildren());
        for (Element child : children) {
            if (BPMN_DI_NAMESPACE.equals(child.getNamespaceURI())) {
                element.removeContent(child);
            } else {
                removeDiagramElements(child);
            }
        }
    }
}
