package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;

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
        transportProcess.logProgress("Transport process finished");
        transportProcessManager.updateTransportProcess(transportProcess);
    }
}
