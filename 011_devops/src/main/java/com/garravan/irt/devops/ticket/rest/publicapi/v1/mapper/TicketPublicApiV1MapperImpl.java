package com.garravan.irt.devops.ticket.rest.publicapi.v1.mapper;

import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.ImportProcessResultV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.StartTransportProcessResultV1;
import com.garravan.irt.devops.transport.creationprocess.dto.StartTransportsResult;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;

import java.util.ArrayList;

/**
 * Written-out implementation of {@link TicketPublicApiV1Mapper}.
 */
public class TicketPublicApiV1MapperImpl implements TicketPublicApiV1Mapper {

    @Override
    public StartTransportProcessResultV1 toStartTransportProcessResultV1(StartTransportsResult startTransportsResult) {
        if (startTransportsResult == null) {
            return null;
        }
        StartTransportProcessResultV1 result = new StartTransportProcessResultV1();
        result.setProcessId(startTransportsResult.getRequestId());
        result.setStage(startTransportsResult.getStage() != null ? startTransportsResult.getStage().name() : null);
        result.setFinished(startTransportsResult.isFinished());
        result.setErrorMessage(startTransportsResult.getErrorMessage());
        result.setCreatedTransportIds(startTransportsResult.getCreatedTransportIds() != null
            ? new ArrayList<>(startTransportsResult.getCreatedTransportIds()) : null);
        result.setStartTime(startTransportsResult.getStartTime());
        result.setEndTime(startTransportsResult.getEndTime());
        return result;
    }

    @Override
    public ImportProcessResultV1 toImportProcessResultV1(TransportProcess transportProcess) {
        if (transportProcess == null) {
            return null;
        }
        ImportProcessResultV1 result = new ImportProcessResultV1();
        result.setProcessId(transportProcess.getRequestId());
        result.setStage(transportProcess.getStage() != null ? transportProcess.getStage().name() : null);
        result.setHasErrors(transportProcess.hasResultItemsWithErrors());
        result.setStartDate(transportProcess.getStartDate());
        result.setLastUpdateDate(transportProcess.getLastUpdateDate());
        result.setProgressLog(new ArrayList<>(transportProcess.getProgressLog()));
        for (ObjectTransportContext resultItem : transportProcess.getResultItems()) {
            ImportProcessResultV1.ImportedObjectV1 item = new ImportProcessResultV1.ImportedObjectV1();
            if (resultItem.getSourceTrackedObject() != null) {
                item.setObjectName(resultItem.getSourceTrackedObject().getName());
                item.setObjectType(resultItem.getSourceTrackedObject().getObjectType() != null
                    ? resultItem.getSourceTrackedObject().getObjectType().name() : null);
            }
            item.setStatus(resultItem.getStatus() != null ? resultItem.getStatus().name() : null);
            item.setErrorMessage(resultItem.getErrorMessage());
            result.getItems().add(item);
        }
        return result;
    }
}
