package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessType;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.slf4j.event.Level;
import org.springframework.stereotype.Service;

/**
 * Ends transport processes: records the final stage and, when given, the error that ended them;
 * a process without errors moves its transport on (in progress, imported).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportProcessFinalizer {

    private final TransportProcessManager transportProcessManager;
    private final TransportDao transportDao;

    /**
     * Does nothing when no process was registered under the request id.
     */
    public void finishTransportProcessIfRegistered(String transportProcessId, String errorMessage) {
        Optional<TransportProcess> transportProcess = transportProcessManager.getTransportProcess(transportProcessId);
        if (transportProcess.isEmpty()) {
            log.debug("Transport process {} isn't registered, nothing to finish", transportProcessId);
            return;
        }
        finishTransportProcess(transportProcess.get(), errorMessage);
    }

    public void finishTransportProcess(TransportProcess transportProcess, String errorMessage) {
        if (errorMessage != null) {
            transportProcess.logProgress(Level.ERROR, errorMessage);
        }
        transportProcess.setStage(TransportProcessStage.FINISHED);
        // The end date, with or without an error, lets the transport be imported or rolled back again;
        // the transport is read again so what the process saved on it is kept.
        boolean batchMode = transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession();
        Transport transport = transportDao.getByIdAndOrganizationId(
            transportProcess.getStartTransportProcessRequest().getTransport().getId(), transportProcess.getOrganizationId(), batchMode
        );
        transport.getDeserializedAdditionalData().getImportProcessInfo().setEndDate(new Date());
        if (errorMessage == null && !transportProcess.hasResultItemsWithErrors()) {
            updateTransportStatus(transport, transportProcess);
        }
        transport.serializeAdditionalData();
        transportDao.update(transport, batchMode);
        transportProcess.logProgress("Transport process finished");
        transportProcessManager.updateTransportProcess(transportProcess);
    }

    /**
     * A successful import puts the transport in progress; a successful completion of its last
     * target system makes it imported (of an earlier one, it stays in progress).
     */
    private static void updateTransportStatus(Transport transport, TransportProcess transportProcess) {
        StartTransportProcessRequest request = transportProcess.getStartTransportProcessRequest();
        TransportProcessType type = transportProcess.getType();
        if (type.isTransportProcessCompletion()) {
            List<LandscapeItem> targetLandscapeItems = request.getTransport().getLandscape().getTargetLandscapeItems();
            boolean lastTarget = targetLandscapeItems.getLast().getId().equals(request.getTargetLandscapeItemId());
            transport.setStatus(lastTarget ? TransportStatus.IMPORTED : TransportStatus.IN_PROGRESS);
        } else if (!type.isRollback() && !type.isPiFileOrCtsTransportsCheckImport()) {
            transport.setStatus(TransportStatus.IN_PROGRESS);
        }
    }
}
