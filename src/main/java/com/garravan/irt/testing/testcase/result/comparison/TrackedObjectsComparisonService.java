package com.garravan.irt.testing.testcase.result.comparison;

import com.garravan.commons.XMLUtils;
import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.dto.response.ComparisonResultIFlowsPartsResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.DiffUtilsComparisonServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.util.FileTypeExtensionUtils;
import com.garravan.irt.common.util.bpmn.BpmnUtils;
import com.garravan.irt.common.util.xml.XmlJdom2Utils;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.springframework.stereotype.Service;

/**
 * Compares versions of tracked objects: their payloads (or internal payloads), the simplified iFlow
 * models (process model without diagram layout), parts of two iFlow models, swagger
 * specifications, and unified text diffs.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsComparisonService {

    /**
     * Namespace of the BPMN diagram interchange part (shapes, edges, coordinates).
     */
    private static final String BPMN_DI_NAMESPACE = "http://www.omg.org/spec/BPMN/20100524/DI";

    private static final byte[] ZIP_SIGNATURE = {'P', 'K', 3, 4};

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade;
    private final DiffUtilsComparisonServiceFacade diffUtilsComparisonServiceFacade;
    private final DiffHelper diffHelper = new DiffHelper();

    /**
     * Diffs the payloads (or the internal payloads) of two tracked objects, as XML, JSON or text
     * by their extension and content. Unless keepOrderOfTrackedObjects is set, the older revision
     * is the old side.
     */
    public DiffReport compareVersions(
        String firstObjectId,
        String secondObjectId,
        boolean compareInternalPayloads,
        boolean keepOrderOfTrackedObjects,
        String organizationId
    ) {
        log.debug("#compareVersions firstObjectId={} secondObjectId={} internal={} keepOrder={} organizationId={}",
            firstObjectId, secondObjectId, compareInternalPayloads, keepOrderOfTrackedObjects, organizationId);
        TrackedObject[] oldAndNew = loadInOrder(firstObjectId, secondObjectId, keepOrderOfTrackedObjects, organizationId);
        BlobStoreEntry oldPayload = loadPayload(oldAndNew[0], compareInternalPayloads, organizationId);
        BlobStoreEntry newPayload = loadPayload(oldAndNew[1], compareInternalPayloads, organizationId);
        return diffHelper.compareAndBuildReport(payloadOf(oldPayload), payloadOf(newPayload), determineFileType(newPayload != null ? newPayload : oldPayload));
    }

    /**
     * Compares the named elements (all when none are named) of two iFlow models given by their
     * payload ids.
     */
    public ComparisonResultIFlowsPartsResponse compareSimplifiedIFlowPartsPayloadVersions(
        String oldPayloadId,
        String newPayloadId,
        List<String> elementNames,
        String organizationId
    ) {
        return trackedObjectsComparisonServiceFacade.compareSimplifiedIFlowPartsPayloadVersions(
            payloadOf(loadPayload(oldPayloadId, organizationId)),
            payloadOf(loadPayload(newPayloadId, organizationId)),
            elementNames
        );
    }

    /**
     * Diffs two swagger (OpenAPI) specifications: as JSON when both are JSON, else as text; the
     * older revision is the old side.
     */
    public DiffReport compareSwaggerSpecifications(String firstObjectId, String secondObjectId, String organizationId) {
        TrackedObject[] oldAndNew = loadInOrder(firstObjectId, secondObjectId, false, organizationId);
        byte[] oldSpecification = payloadOf(loadPayload(oldAndNew[0], false, organizationId));
        byte[] newSpecification = payloadOf(loadPayload(oldAndNew[1], false, organizationId));
        FileType fileType = isJson(oldSpecification) && isJson(newSpecification) ? FileType.JSON : FileType.TEXT;
        return diffHelper.compareAndBuildReport(oldSpecification, newSpecification, fileType);
    }

    /**
     * A unified diff ("diff -u") of the payloads (or internal payloads) of two tracked objects;
     * archives are compared file by file.
     */
    public String compareUsingJavaDiffUtils(
        String firstObjectId,
        String secondObjectId,
        boolean keepOrderOfTrackedObjects,
        boolean compareInternalPayloads,
        String organizationId
    ) {
        TrackedObject[] oldAndNew = loadInOrder(firstObjectId, secondObjectId, keepOrderOfTrackedObjects, organizationId);
        return diffUtilsComparisonServiceFacade.buildUnifiedDiffBetweenTwoZipArchives(
            asArchive(oldAndNew[0], payloadOf(loadPayload(oldAndNew[0], compareInternalPayloads, organizationId))),
            asArchive(oldAndNew[1], payloadOf(loadPayload(oldAndNew[1], compareInternalPayloads, organizationId)))
        );
    }

    private TrackedObject[] loadInOrder(String firstObjectId, String secondObjectId, boolean keepOrderOfTrackedObjects, String organizationId) {
        TrackedObject oldObject = load(firstObjectId, organizationId);
        TrackedObject newObject = load(secondObjectId, organizationId);
        if (!keepOrderOfTrackedObjects && oldObject.getRevision() > newObject.getRevision()) {
            return new TrackedObject[]{newObject, oldObject};
        }
        return new TrackedObject[]{oldObject, newObject};
    }

    private TrackedObject load(String trackedObjectId, String organizationId) {
        TrackedObject trackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(trackedObjectId, organizationId, false);
        if (trackedObject == null) {
            throw new ApplicationException("Tracked object not found: " + trackedObjectId);
        }
        return trackedObject;
    }

    private BlobStoreEntry loadPayload(TrackedObject trackedObject, boolean internalPayload, String organizationId) {
        return loadPayload(internalPayload ? trackedObject.getInternalPayloadId() : trackedObject.getPayloadId(), organizationId);
    }

    private BlobStoreEntry loadPayload(String payloadId, String organizationId) {
        return StringUtils.isNotBlank(payloadId) ? blobStoreEntryDao.getDecompressedEntry(payloadId, organizationId) : null;
    }

    private static byte[] payloadOf(BlobStoreEntry payloadEntry) {
        return payloadEntry != null && payloadEntry.getPayload() != null ? payloadEntry.getPayload() : new byte[0];
    }

    /**
     * By the extension of the payload (xml, xsd, xsl, json ...), else XML when the payload parses
     * as XML, else text.
     */
    private static FileType determineFileType(BlobStoreEntry payloadEntry) {
        if (payloadEntry == null) {
            return FileType.TEXT;
        }
        try {
            return FileTypeExtensionUtils.getFileType(StringUtils.lowerCase(payloadEntry.determineExtension()));
        } catch (IllegalArgumentException ex) {
            return XMLUtils.isValidXmlDocument(payloadOf(payloadEntry)) ? FileType.XML : FileType.TEXT;
        }
    }

    private static boolean isJson(byte[] payload) {
        String text = new String(payload, StandardCharsets.UTF_8).stripLeading();
        return text.startsWith("{") || text.startsWith("[");
    }

    /**
     * An archive as it is; any other payload as an archive of one file named after the object.
     */
    private static byte[] asArchive(TrackedObject trackedObject, byte[] payload) {
        if (payload.length >= ZIP_SIGNATURE.length && payload[0] == ZIP_SIGNATURE[0] && payload[1] == ZIP_SIGNATURE[1]
            && payload[2] == ZIP_SIGNATURE[2] && payload[3] == ZIP_SIGNATURE[3]) {
            return payload;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream)) {
            zipOutputStream.putNextEntry(new ZipEntry(StringUtils.defaultIfBlank(trackedObject.getName(), "payload").replace('|', '/')));
            zipOutputStream.write(payload);
            zipOutputStream.closeEntry();
        } catch (IOException ex) {
            throw new ApplicationException("Couldn't prepare payload for comparison: " + ex.getMessage(), ex);
        }
        return outputStream.toByteArray();
    }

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
