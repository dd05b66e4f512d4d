package com.garravan.irt.devops.pitocpimigration.migrationprocess.process;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

import static com.garravan.irt.common.jobs.Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE;

/**
 * The queues of the PI to CPI migration processes started by MigrationProcessStarter: the migration check and
 * the migration of an ICO or of an operation mapping. A migration ends with the synchronization of the created
 * objects, whose finished event comes back on the post-processing queue. A failure finishes the process with its
 * message; the operation mapping processes are finished at once as not available.
 */
@Component
public class MigrationProcessRouter extends RouteBuilder {

    private static final String FINISH_WITH_ERROR = "finishProcess(${header.processId}, ${exception.message})";
    private static final String FINISH = "finishProcess(${header.processId}, null)";
    private static final String FINISH_WITH_MESSAGE = "finishProcess(${header.processId}, ${header.errorMessage})";
    private static final String OPERATION_MAPPING_MIGRATION_NOT_AVAILABLE =
        "The migration of a single operation mapping is not available in this version";

    @Override
    public void configure() {
        from("seda:migrationCheck?purgeWhenStopping=true")
            .routeId("piToCpiMigrationCheckRoute")
            .doTry()
                .bean("migrationService", "checkAndPrepareDataForMigration")
                .bean("migrationProcessManager", FINISH)
            .doCatch(Exception.class)
                .log(LoggingLevel.ERROR, "Migration check ${header.processId} failed: ${exception.message}\n${exception.stacktrace}")
                .bean("migrationProcessManager", FINISH_WITH_ERROR)
            .end();

        from("seda:migrateFromPiToCpi?purgeWhenStopping=true")
            .routeId("piToCpiMigrationRoute")
            .doTry()
                .bean("migrationService", "buildIFlows")
                .to("direct:piToCpiMigrationUploadIFlows")
                .bean("migrationService", "uploadPartnerDirectoryObjects")
                .bean("migrationSettingsService", "saveMigrationSettings")
                .bean("migrationPostProcessingService", "preparePostSynchronizationRequestForMigrationProcessContext")
                .to("direct:piToCpiMigrationSynchronization")
            .doCatch(Exception.class)
                .log(LoggingLevel.ERROR, "Migration ${header.processId} failed: ${exception.message}\n${exception.stacktrace}")
                .bean("migrationProcessManager", FINISH_WITH_ERROR)
            .end();

        // The check and the migration of a single operation mapping (and its B2B mode) have no execution service
        // yet: their processes end at once with this message instead of waiting forever in the queue.
        from("seda:operationMappingMigrationCheck?purgeWhenStopping=true")
            .routeId("piToCpiOperationMappingMigrationCheckRoute")
            .setHeader("errorMessage", constant(OPERATION_MAPPING_MIGRATION_NOT_AVAILABLE))
            .log(LoggingLevel.WARN, "Operation mapping migration check ${header.processId}: ${header.errorMessage}")
            .bean("migrationProcessManager", FINISH_WITH_MESSAGE);

        from("seda:migrateOperationMappingFromPiToCpi?purgeWhenStopping=true")
            .routeId("piToCpiOperationMappingMigrationRoute")
            .setHeader("errorMessage", constant(OPERATION_MAPPING_MIGRATION_NOT_AVAILABLE))
            .log(LoggingLevel.WARN, "Operation mapping migration ${header.processId}: ${header.errorMessage}")
            .bean("migrationProcessManager", FINISH_WITH_MESSAGE);

        // the body is the list of built iFlows
        from("direct:piToCpiMigrationUploadIFlows")
            .routeId("piToCpiMigrationUploadIFlowsRoute")
            .split(body())
                .bean("migrationService", "uploadIFlow")
                .filter(header("deployIFlow").isEqualTo(true))
                    .bean("migrationService", "deployIFlow")
                .end()
            .end();

        // the body is the synchronization request of the migrated objects on the target agent
        from("direct:piToCpiMigrationSynchronization")
            .routeId("piToCpiMigrationSynchronizationRoute")
            .setHeader("agentId", simple("${body.agentId}"))
            .setHeader("synchronizationRequest", body())
            .to(CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel);

        from("seda:migrationPostProcessing?purgeWhenStopping=true")
            .routeId("piToCpiMigrationPostProcessingRoute")
            .bean("migrationPostProcessingService", "fetchMigrationPostProcessingDataFromSynchronizationEvent")
            .filter(body().isNotNull())
            .setHeader("processId", simple("${body.processId}"))
            .doTry()
                .setHeader("organizationId", method("migrationProcessManager", "getOrganizationId(${header.processId})"))
                .bean("migrationPostProcessingService", "postProcessIFlowIntegrationObjectAfterMigration")
                .bean("migrationPostProcessingService", "postProcessB2BMigrationItemsAfterMigration")
                .bean("migrationPostProcessingService", "postProcessSharedResources")
                .bean("migrationProcessManager", FINISH)
            .doCatch(Exception.class)
                .log(LoggingLevel.ERROR, "Post-processing of migration ${header.processId} failed: ${exception.message}\n${exception.stacktrace}")
                .bean("migrationProcessManager", FINISH_WITH_ERROR)
            .end();
    }
}
