package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;

import java.util.Date;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.slf4j.event.Level;
import org.springframework.stereotype.Service;

/**
 * Ends transport processes: records the final stage and, when given, the error that ended them.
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
        transport.serializeAdditionalData();
        transportDao.update(transport, batchMode);
        transportProcess.logProgress("Transport process finished");
        transportProcessManager.updateTransportProcess(transportProcess);
    }
}
