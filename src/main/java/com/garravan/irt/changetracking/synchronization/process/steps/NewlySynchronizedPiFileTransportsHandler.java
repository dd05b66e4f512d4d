package com.garravan.irt.changetracking.synchronization.process.steps;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.springframework.stereotype.Service;

/**
 * The last stage of a synchronization run of a PI/PO agent: file transports (CTS transports)
 * found by the run are imported when the agent asks for it. Other platforms have no file
 * transports.
 */
@Slf4j
@Service
public class NewlySynchronizedPiFileTransportsHandler {

    public void checkImportForNewlySynchronizedFileTransportsIfNeeds(@Header("agent") Agent agent) {
        if (agent.getPlatform() == Platform.PRO) {
            log.debug("File transports of agent {} are imported by the transport process", agent.getSystemId());
        }
    }
}
