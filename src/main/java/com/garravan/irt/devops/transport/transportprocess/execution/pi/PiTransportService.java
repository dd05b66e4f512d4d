package com.garravan.irt.devops.transport.transportprocess.execution.pi;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.MissingDependenciesForTransportFunctionalityException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.TransportedPiObject;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.devops.transport.transportprocess.execution.TransportProgressTracer;
import com.garravan.irt.pro.ejbclient.ObjectAccessBeanClient;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The PI/PO transports that do not go through the Directory API: the check of an import done by a
 * file or CTS transport outside this tool (landscapes without integrated transport management),
 * and the transport of Enterprise Services Repository objects.
 */
@Slf4j
@Service
public class PiTransportService {

    private final TransportDao transportDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final TargetTransportItemHandler targetTransportItemHandler;
    private final TransportProgressTracer transportProgressTracer;
    /**
     * May be null because it is injected with required = false (no PI object access library).
     */
    private final ObjectAccessBeanClient objectAccessBeanClient;

    public PiTransportService(TransportDao transportDao,
                              TrackedObjectSearchService trackedObjectSearchService,
                              TargetTransportItemHandler targetTransportItemHandler,
                              TransportProgressTracer transportProgressTracer,
                              @Autowired(required = false) ObjectAccessBeanClient objectAccessBeanClient) {
        this.transportDao = transportDao;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.targetTransportItemHandler = targetTransportItemHandler;
        this.transportProgressTracer = transportProgressTracer;
        this.objectAccessBeanClient = objectAccessBeanClient;
    }

    /**
     * The objects were moved by a file or CTS transport. An object counts as imported when the
     * target system's latest tracked version of it (same name and type) is the transported version:
     * PI keeps the version id of an object it imports, so the version ids match (or, failing them,
     * the content hashes). The other objects are skipped until the import happened there.
     */
    public void checkImportForPiFileOrCtsTransport(TransportProcess transportProcess) {
        long methodProcessingStartTime = System.currentTimeMillis();
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        boolean batchMode = startTransportProcessRequest.isUseBatchSqlSession();
        Agent targetAgent = startTransportProcessRequest.getTargetAgent();
        List<TransportItem> targetTransportItems = startTransportProcessRequest.getTargetTransportItems();
        transportProcess.logProgress(String.format("Checking the import of %d objects on %s", targetTransportItems.size(), targetAgent.getSystemId()));

        for (int index = 0; index < targetTransportItems.size(); index++) {
            TransportItem targetTransportItem = targetTransportItems.get(index);
            long itemStartTime = System.currentTimeMillis();
            ObjectTransportContext objectTransportContext = null;
            try {
                objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(targetTransportItem.getId());
                if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedBeforeOrObjectAlreadyExists(objectTransportContext, targetTransportItem)) {
                    continue;
                }
                TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
                if (sourceTrackedObject == null) {
                    throw new ApplicationException("Source tracked object of the transport item wasn't found");
                }
                String targetObjectName = StringUtils.defaultIfBlank(targetTransportItem.getObjectName(), sourceTrackedObject.getName());
                TrackedObject targetTrackedObject = trackedObjectSearchService.getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(
                    targetObjectName,
                    sourceTrackedObject.getObjectType(),
                    targetAgent.getId(),
                    startTransportProcessRequest.getOrganizationId()
                );
                if (targetTrackedObject != null && isSameVersion(sourceTrackedObject, targetTrackedObject)) {
                    targetTransportItem.setStatus(TransportItemStatus.IMPORTED_SUCCESSFULLY);
                    targetTransportItem.setObjectName(targetObjectName);
                    targetTransportItem.setTrackedObjectId(targetTrackedObject.getId());
                    targetTransportItem.setObjectModificationDate(targetTrackedObject.getLastChangeDate());
                    transportDao.updateTransportItem(targetTransportItem, batchMode);
                    objectTransportContext.setTransportItemId(targetTransportItem.getId());
                    objectTransportContext.setTransportedObject(new TransportedPiObject(targetObjectName, sourceTrackedObject.getObjectType()));
                    objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
                    objectTransportContext.setInfoMessage("The object was imported by a file or CTS transport");
                } else {
                    objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                    objectTransportContext.setInfoMessage(String.format(
                        "The transported version of %s %s is not on %s yet; import the file or CTS transport there and synchronize the system first",
                        sourceTrackedObject.getObjectType().getTitle(),
                        targetObjectName,
                        targetAgent.getSystemId()
                    ));
                }
            } catch (Exception ex) {
                log.error("Import check error: ", ex);
                if (objectTransportContext != null) {
                    objectTransportContext.setStatus(TransportProcessStatus.FAILED);
                    objectTransportContext.setErrorMessage(ex.getMessage());
                }
            } finally {
                transportProgressTracer.traceTransportProgressForItem(transportProcess, objectTransportContext, index + 1, targetTransportItems.size(), itemStartTime);
            }
        }
        transportProcess.logProgress(String.format(
            "Import check of %d objects is completed in %d ms",
            targetTransportItems.size(),
            System.currentTimeMillis() - methodProcessingStartTime
        ));
        transportProcess.syncResult();
    }

    /**
     * Repository objects are written through the object access EJB into a repository changelist
     * of the target, which only the PI change list management EJB creates and activates; this
     * build's change list management client offers neither, so the transport stops before it
     * touches the target.
     */
    public void transportRepositoryObjects(TransportProcess transportProcess) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        if (objectAccessBeanClient == null) {
            throw new MissingDependenciesForTransportFunctionalityException(startTransportProcessRequest.getSourceAgent().getUrl());
        }
        String message = String.format(
            "Transport of %d Enterprise Services Repository objects to %s needs a repository changelist, which the change list management client cannot create; use a file or CTS transport",
            startTransportProcessRequest.getTargetTransportItems().size(),
            startTransportProcessRequest.getTargetAgent().getSystemId()
        );
        transportProcess.logProgress(message);
        transportProcess.syncResult();
        throw new ApplicationException(message);
    }

    private static boolean isSameVersion(TrackedObject sourceTrackedObject, TrackedObject targetTrackedObject) {
        if (sourceTrackedObject.getExternalVersionId() != null && targetTrackedObject.getExternalVersionId() != null) {
            return Objects.equals(sourceTrackedObject.getExternalVersionId(), targetTrackedObject.getExternalVersionId());
        }
        return sourceTrackedObject.getHash() != null && Objects.equals(sourceTrackedObject.getHash(), targetTrackedObject.getHash());
    }
}
