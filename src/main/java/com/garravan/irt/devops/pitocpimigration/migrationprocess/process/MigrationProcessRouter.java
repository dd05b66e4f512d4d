package com.garravan.irt.devops.pitocpimigration.migrationprocess.process;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

import static com.garravan.irt.common.jobs.Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE;

/**
 * The queues of the PI to CPI migration processes started by MigrationProcessStarter: the migration check and
 * the migration of an ICO or of an operation mapping. A migration ends with the synchronization of the created
 * objects, whose finished event comes back on the post-processing queue. A failure finishes the process with its
 * message.
 */
@Component
public class MigrationProcessRouter extends RouteBuilder {

    public static final String MIGRATION_AFTER_LICENCE_CHECK_ROUTE = "direct:piToCpiMigrationAfterLicenceCheck";
    public static final String OPERATION_MAPPING_MIGRATION_AFTER_LICENCE_CHECK_ROUTE = "direct:piToCpiOperationMappingMigrationAfterLicenceCheck";

    private static final String FINISH_WITH_ERROR = "finishProcess(${header.processId}, ${exception.message})";
    private static final String FINISH = "finishProcess(${header.processId}, null)";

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
                .to(MIGRATION_AFTER_LICENCE_CHECK_ROUTE)
            .doCatch(Exception.class)
                .log(LoggingLevel.ERROR, "Migration ${header.processId} failed: ${exception.message}\n${exception.stacktrace}")
                .bean("migrationProcessManager", FINISH_WITH_ERROR)
            .end();

        // the migration after its licence check (the body is the list of built iFlows), run inside the doTry of the
        // migration route: its errors go back to that doTry
        from(MIGRATION_AFTER_LICENCE_CHECK_ROUTE)
            .routeId("piToCpiMigrationAfterLicenceCheckRoute")
            .errorHandler(noErrorHandler())
                .to("direct:piToCpiMigrationUploadIFlows")
                .bean("migrationService", "uploadPartnerDirectoryObjects")
                .bean("migrationSettingsService", "saveMigrationSettings")
                .bean("migrationPostProcessingService", "preparePostSynchronizationRequestForMigrationProcessContext")
                .to("direct:piToCpiMigrationSynchronization");

        from("seda:operationMappingMigrationCheck?purgeWhenStopping=true")
            .routeId("piToCpiOperationMappingMigrationCheckRoute")
            .doTry()
                .bean("operationMappingMigrationService", "checkOperationMapping")
                .bean("migrationProcessManager", FINISH)
            .doCatch(Exception.class)
                .log(LoggingLevel.ERROR, "Operation mapping migration check ${header.processId} failed: ${exception.message}\n${exception.stacktrace}")
                .bean("migrationProcessManager", FINISH_WITH_ERROR)
            .end();

        // the b2bMode header tells the A2A migration into an existing iFlow from the B2B migration with its agreement
        from("seda:migrateOperationMappingFromPiToCpi?purgeWhenStopping=true")
            .routeId("piToCpiOperationMappingMigrationRoute")
            .doTry()
                .bean("operationMappingMigrationService", "migrateOperationMapping")
                .to(OPERATION_MAPPING_MIGRATION_AFTER_LICENCE_CHECK_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
                .log(LoggingLevel.ERROR, "Operation mapping migration ${header.processId} failed: ${exception.message}\n${exception.stacktrace}")
                .bean("migrationProcessManager", FINISH_WITH_ERROR)
            .end();

        // the operation mapping migration after its licence check (the body is its context), run inside the doTry of
        // its route: its errors go back to that doTry
        from(OPERATION_MAPPING_MIGRATION_AFTER_LICENCE_CHECK_ROUTE)
            .routeId("piToCpiOperationMappingMigrationAfterLicenceCheckRoute")
            .errorHandler(noErrorHandler())
                .choice()
                    .when(header("b2bMode").isEqualTo(true))
                        .bean("operationMappingMigrationService", "createAgreementAndB2BScenario")
                        .bean("migrationPostProcessingService", "preparePostSynchronizationRequestForB2BMigrationProcessContext")
                    .otherwise()
                        .bean("migrationPostProcessingService", "preparePostSynchronizationRequestForOperationMappingMigrationProcessContext")
                .end()
                .to("direct:piToCpiMigrationSynchronization");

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

        // the body is the request of one resource of a migrated iFlow; the reply is its result
        from("direct:createOrAddSharedResourceToIFlowEntryPoint")
            .routeId("createOrAddSharedResourceToIFlowRoute")
            .bean("sharedResourceManagementService", "createOrAddSharedResourceToIFlow");

        from("seda:migrationPostProcessing?purgeWhenStopping=true")
            .routeId("piToCpiMigrationPostProcessingRoute")
            .setHeader("synchronizationFinishedEvent", body())
            .bean("migrationPostProcessingService", "fetchMigrationPostProcessingDataFromSynchronizationEvent")
            .filter(body().isNotNull())
            .setHeader("processId", simple("${body.processId}"))
            .doTry()
                .setHeader("organizationId", method("migrationProcessManager", "getOrganizationId(${header.processId})"))
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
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
