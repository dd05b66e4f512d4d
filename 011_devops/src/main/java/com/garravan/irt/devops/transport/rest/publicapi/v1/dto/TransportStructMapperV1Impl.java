package com.garravan.irt.devops.transport.rest.publicapi.v1.dto;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;

import java.util.ArrayList;
import java.util.stream.Collectors;

/**
 * Written-out implementation of {@link TransportStructMapperV1}.
 */
public class TransportStructMapperV1Impl implements TransportStructMapperV1 {

    @Override
    public TransportV1 transportToTransportV1(Transport transport) {
        if (transport == null) {
            return null;
        }
        TransportV1 transportV1 = new TransportV1();
        transportV1.setId(transport.getId());
        transportV1.setTechnicalTransportId(transport.getTechnicalTransportId());
        transportV1.setName(transport.getName());
        transportV1.setDescription(transport.getDescription());
        transportV1.setLandscapeId(transport.getLandscapeId());
        transportV1.setLandscapeName(transport.getLandscape() != null ? transport.getLandscape().getName() : null);
        transportV1.setStatus(transport.getStatus() != null ? transport.getStatus().name() : null);
        transportV1.setTransportType(transport.getTransportType() != null ? transport.getTransportType().name() : null);
        transportV1.setActive(transport.isActive());
        transportV1.setBatchId(transport.getBatchId());
        transportV1.setCreationDate(transport.getCreationDate());
        transportV1.setCreatedBy(transport.getCreatedBy());
        if (transport.getTickets() != null) {
            transportV1.setTicketIds(transport.getTickets().stream().map(AbstractEntity::getId).collect(Collectors.toList()));
        }
        if (transport.getTransportItems() != null) {
            transportV1.setTransportItems(new ArrayList<>());
            for (TransportItem transportItem : transport.getTransportItems()) {
                transportV1.getTransportItems().add(transportItemToTransportItemV1(transportItem));
            }
        }
        return transportV1;
    }

    @Override
    public TransportProcessV1 transportProcessToTransportProcessV1(TransportProcess transportProcess) {
        if (transportProcess == null) {
            return null;
        }
        TransportProcessV1 transportProcessV1 = new TransportProcessV1();
        transportProcessV1.setProcessId(transportProcess.getRequestId());
        transportProcessV1.setType(transportProcess.getType() != null ? transportProcess.getType().name() : null);
        transportProcessV1.setStage(transportProcess.getStage() != null ? transportProcess.getStage().name() : null);
        transportProcessV1.setTransportId(transportProcess.getStartTransportProcessRequest().getTransportId());
        transportProcessV1.setHasErrors(transportProcess.hasResultItemsWithErrors());
        transportProcessV1.setCountOfTransportedObjects(transportProcess.getCountOfTransportedObjects());
        transportProcessV1.setStartDate(transportProcess.getStartDate());
        transportProcessV1.setLastUpdateDate(transportProcess.getLastUpdateDate());
        transportProcessV1.setProgressLog(new ArrayList<>(transportProcess.getProgressLog()));
        for (ObjectTransportContext resultItem : transportProcess.getResultItems()) {
            TransportProcessV1.TransportedObjectResultV1 item = new TransportProcessV1.TransportedObjectResultV1();
            item.setTransportItemId(resultItem.getTransportItemId());
            TrackedObject sourceTrackedObject = resultItem.getSourceTrackedObject();
            if (sourceTrackedObject != null) {
                item.setObjectName(sourceTrackedObject.getName());
                item.setObjectType(sourceTrackedObject.getObjectType() != null ? sourceTrackedObject.getObjectType().name() : null);
            }
            item.setStatus(resultItem.getStatus() != null ? resultItem.getStatus().name() : null);
            item.setErrorMessage(resultItem.getErrorMessage());
            item.setWarningMessage(resultItem.getWarningMessage());
            item.setInfoMessage(resultItem.getInfoMessage());
            transportProcessV1.getItems().add(item);
        }
        return transportProcessV1;
    }

    private static TransportV1.TransportItemV1 transportItemToTransportItemV1(TransportItem transportItem) {
        TransportV1.TransportItemV1 transportItemV1 = new TransportV1.TransportItemV1();
        transportItemV1.setId(transportItem.getId());
        transportItemV1.setLandscapeItemId(transportItem.getLandscapeItemId());
        transportItemV1.setLandscapeItemLabel(transportItem.getLandscapeItem() != null ? transportItem.getLandscapeItem().getSystemDescription() : null);
        transportItemV1.setSourceTransportItem(transportItem.isSourceTransportItem());
        transportItemV1.setTrackedObjectId(transportItem.getTrackedObjectId());
        transportItemV1.setObjectName(transportItem.getObjectDisplayedName());
        transportItemV1.setObjectType(transportItem.getTrackedObjectType() != null ? transportItem.getTrackedObjectType().name() : null);
        transportItemV1.setStatus(transportItem.getStatus() != null ? transportItem.getStatus().name() : null);
        transportItemV1.setErrorMessage(transportItem.getErrorMessage());
        return transportItemV1;
    }
}
