package com.garravan.irt.changetracking;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.CpiObjectServiceFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.bpmn.BpmnUtils;
import com.garravan.irt.common.util.xml.XmlJdom2Utils;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.MutablePair;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.springframework.stereotype.Service;

/**
 * Cloud Integration tracked objects seen by the user: the resources of an iFlow version, their
 * link to the shared resources they were created from or added to, and the simplified model of an
 * iFlow (its process without the diagram layout).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiObjectService implements CpiObjectServiceFacade {

    private static final String BPMN_DI_NAMESPACE = "http://www.omg.org/spec/BPMN/20100524/DI";

    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * The local resources (mappings, scripts, archives, schemas ...) linked to the iFlow version.
     */
    public List<TrackedObject> getIFlowResources(String iFlowId, String organizationId) {
        return trackedObjectDao.getChildObjectsByIdsAndObjectTypes(List.of(iFlowId), TrackedObjectType.getCpiLocalResourceTypes(), false)
            .stream()
            .filter(resource -> organizationId.equals(resource.getOrganizationId()))
            .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Sets on each resource of the iFlow that is linked to a shared resource the shared resource's
     * id and name, and whether the resource still has the content of the shared resource.
     */
    @Override
    public void fillSharedResourceInformationForIFlowResources(TrackedObject iflowTrackedObject, String organizationId) {
        List<TrackedObject> resources = iflowTrackedObject.getChildObjects() != null
            ? iflowTrackedObject.getChildObjects()
            : getIFlowResources(iflowTrackedObject.getId(), organizationId);
        List<TrackedObject> iFlowResources = resources.stream()
            .filter(resource -> TrackedObjectType.getCpiIFlowResourceTypes().contains(resource.getObjectType()))
            .toList();
        if (iFlowResources.isEmpty()) {
            return;
        }
        List<TrackedObjectToTrackedObjectLink> links = trackedObjectDao.getTrackedObjectLinksByChildIdsAndParentObjectTypes(
            iFlowResources.stream().map(TrackedObject::getId).toList(),
            TrackedObjectType.getCpiSharedResourceTypes(),
            false
        );
        Map<String, String> resourceIdToSharedResourceId = links.stream()
            .collect(Collectors.toMap(TrackedObjectToTrackedObjectLink::getChildId, TrackedObjectToTrackedObjectLink::getParentId, (first, second) -> first));
        for (TrackedObject resource : iFlowResources) {
            String sharedResourceId = resourceIdToSharedResourceId.get(resource.getId());
            if (sharedResourceId == null) {
                continue;
            }
            TrackedObject sharedResource = trackedObjectDao.getById(sharedResourceId, false);
            if (sharedResource == null || !organizationId.equals(sharedResource.getOrganizationId())) {
                continue;
            }
            TrackedObject latestSharedResource = trackedObjectSearchService.getLastVersionOfObjectByGroupId(sharedResource.getGroupId(), organizationId);
            resource.setSharedResourceId(sharedResource.getId());
            resource.setSharedResourceName(sharedResource.getName());
            resource.setIsUpToDateWithSourceObjectState(latestSharedResource != null && Objects.equals(latestSharedResource.getHash(), resource.getHash()));
        }
    }

    /**
     * Sets on each iFlow resource linked to the shared resource whether it still has the content
     * of the shared resource's latest version.
     */
    public void fillUpToDateFlagForResourcesRelatedToSharedResource(TrackedObject sharedResource, String organizationId) {
        if (sharedResource.getChildObjects() == null) {
            return;
        }
        TrackedObject latestSharedResource = trackedObjectSearchService.getLastVersionOfObjectByGroupId(sharedResource.getGroupId(), organizationId);
        String latestHash = latestSharedResource != null ? latestSharedResource.getHash() : sharedResource.getHash();
        Map<String, TrackedObject> relatedResources = sharedResource.getChildObjects().stream()
            .filter(child -> TrackedObjectType.getCpiIFlowResourceTypes().contains(child.getObjectType()))
            .collect(Collectors.toMap(TrackedObject::getId, Function.identity(), (first, second) -> first));
        relatedResources.values().forEach(resource -> resource.setIsUpToDateWithSourceObjectState(Objects.equals(latestHash, resource.getHash())));
    }

    /**
     * The iFlow's process model with its sub-processes expanded and without diagram layout, as a
     * file name and content.
     */
    public MutablePair<String, ByteArrayOutputStream> getSimplifiedIFlowPayload(String organizationId, String trackedObjectId) throws IOException {
        TrackedObject iFlow = trackedObjectSearchService.getByIdAndOrganizationIdWithPayload(trackedObjectId, organizationId, false);
        if (iFlow == null || iFlow.getObjectType() != TrackedObjectType.CPI_IFLOW) {
            throw new ApplicationException(String.format("IFlow %s not found", trackedObjectId));
        }
        BlobStoreEntry payloadEntry = iFlow.getPayloadEntry();
        if (payloadEntry == null || payloadEntry.getPayload() == null) {
            throw new ApplicationException(String.format("IFlow %s has no model", iFlow.getName()));
        }
        try {
            Document document = XmlJdom2Utils.getDocument(BpmnUtils.expandSubprocesses(payloadEntry.getDecompressedPayload()));
            removeDiagramElements(document.getRootElement());
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(new XMLOutputter(Format.getPrettyFormat()).outputString(document).getBytes(StandardCharsets.UTF_8));
            return MutablePair.of(iFlow.getName() + "_simplified.xml", outputStream);
        } catch (JDOMException ex) {
            throw new IOException("Cannot parse the model of iFlow " + iFlow.getName(), ex);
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
}
