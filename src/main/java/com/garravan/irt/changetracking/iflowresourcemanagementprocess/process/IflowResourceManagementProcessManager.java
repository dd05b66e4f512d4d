package com.garravan.irt.changetracking.iflowresourcemanagementprocess.process;

import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.RenameIFlowResourceProcess;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.hazelcast.core.HazelcastInstance;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Reads the iFlow resource renaming processes from their Hazelcast map (a process stores itself
 * there on each syncResult()), so that every cluster node can report their progress.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IflowResourceManagementProcessManager {

    /**
     * The results map name RenameIFlowResourceProcess#resultsMapName() gives.
     */
    public static final String RENAME_IFLOW_RESOURCE_PROCESSES_MAP = "renameIFlowResourceProcessMap";

    private final HazelcastInstance hazelcastInstance;

    /**
     * Never returns null: an unknown id raises ObjectNotFoundException.
     */
    public RenameIFlowResourceProcess getRenameIFlowResourceProcess(String processId) {
        log.debug("#getRenameIFlowResourceProcess: processId = {}", processId);
        RenameIFlowResourceProcess renameIFlowResourceProcess = hazelcastInstance
            .<String, RenameIFlowResourceProcess>getMap(RENAME_IFLOW_RESOURCE_PROCESSES_MAP)
            .get(processId);
        if (renameIFlowResourceProcess == null) {
            throw new ObjectNotFoundException(String.format("IFlow resource renaming process with id '%s' was not found", processId));
        }
        return renameIFlowResourceProcess;
    }
}
