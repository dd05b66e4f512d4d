package com.garravan.irt.devops.pitocpimigration.migrationprocess.process;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationProcessContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Keeps the contexts of the running and finished migration processes in memory, by process id, so the stages
 * of a process and the clients polling its result find the same context.
 */
@Slf4j
@Service
public class MigrationProcessManager {

    private final Map<String, MigrationProcessAbstractContext> processIdToContext = new ConcurrentHashMap<>();

    public void registerMigrationCheckProcessContext(MigrationCheckProcessContext context) {
        register(context);
    }

    public void registerMigrationProcessContext(MigrationProcessContext context) {
        register(context);
    }

    public void registerOperationMappingMigrationCheckProcessContext(OperationMappingMigrationCheckProcessContext context) {
        register(context);
    }

    public void registerOperationMappingMigrationProcessContext(OperationMappingMigrationProcessContext context) {
        register(context);
    }

    /**
     * The B2B migration of an operation mapping runs in an operation mapping migration context.
     */
    public void registerB2BMigrationProcessContext(OperationMappingMigrationProcessContext context) {
        register(context);
    }

    /**
     * The context of any migration process; fails when the id is unknown.
     */
    public MigrationProcessAbstractContext getMigrationProcessAbstractContext(String processId) {
        MigrationProcessAbstractContext context = processIdToContext.get(processId);
        if (context == null) {
            throw new ApplicationException(String.format("Can't find migration process by id %s", processId));
        }
        return context;
    }

    public MigrationProcessContext getMigrationProcessContext(String processId) {
        return getContext(processId, MigrationProcessContext.class);
    }

    public OperationMappingMigrationProcessContext getOperationMappingMigrationProcessContext(String processId) {
        return getContext(processId, OperationMappingMigrationProcessContext.class);
    }

    /**
     * Marks the process finished, with the error message when it failed (null when it succeeded).
     */
    public void finishProcess(String processId, String errorMessage) {
        getMigrationProcessAbstractContext(processId).finish(errorMessage);
    }

    public String getOrganizationId(String processId) {
        return getMigrationProcessAbstractContext(processId).getOrganizationId();
    }

    private void register(MigrationProcessAbstractContext context) {
        log.debug("Registering {} {}", context.getProcessTitle(), context.getRequestId());
        processIdToContext.put(context.getRequestId(), context);
    }

    private <T extends MigrationProcessAbstractContext> T getContext(String processId, Class<T> contextClass) {
        MigrationProcessAbstractContext context = getMigrationProcessAbstractContext(processId);
        if (!contextClass.isInstance(context)) {
            throw new ApplicationException(String.format("Process %s is not a %s", processId, contextClass.getSimpleName()));
        }
        return contextClass.cast(context);
    }
}
