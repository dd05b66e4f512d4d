/*
 * Runs a fixed chain of data migration steps once, when the Spring context creates this bean at
 * startup. Each step is a separate injected bean held in a final field, and Lombok builds the
 * single constructor Spring uses to supply them. The @PostConstruct method then calls the steps
 * strictly one after another on the thread building the context, in the order written there.
 * Because nothing catches exceptions, a failing step stops the chain and fails creation of this
 * bean, so no later step runs. The whole class is skipped unless a bean named
 * irtCustomChangesService exists, and that bean is initialized first.
 */
package com.garravan.irt.dao.migration;

import com.garravan.irt.dao.migration.v2109.AddTrackedObjectNameMappingRules;
import com.garravan.irt.dao.migration.v2109.ESRTrackedObjectsDuplicationResolver;
import com.garravan.irt.dao.migration.v2109.FixingUsageOfScenarioMappingFlagInTransportConfigurationsForBinaryProLandscapes;
import com.garravan.irt.dao.migration.v2109.RfcMessagesMigration;
import com.garravan.irt.dao.migration.v2109.SaAndRaTransportConfigurationDataCreation;
import com.garravan.irt.dao.migration.v2109.SwcIdInitialization;
import com.garravan.irt.dao.migration.v2109.TrackedObjectUniqueKeyTableInitialization;
import com.garravan.irt.dao.migration.v2201.RemoveRedundantPrefixFromEmail;
import com.garravan.irt.dao.migration.v2203.UpdateTrackedObjectNameMappingRules;
import com.garravan.irt.dao.migration.v2205.AddNameMappingRulesForScriptCollectionAndCpiMessageMapping;
import com.garravan.irt.dao.migration.v2206.FetchPolicyInitialization;
import com.garravan.irt.dao.migration.v2207.RemoveNewRecordingRequests;
import com.garravan.irt.dao.migration.v2208.MigrateExternalTicketLinkToTicketModel;
import com.garravan.irt.dao.migration.v2304.UpdateQueueNameMappingRules;
import com.garravan.irt.dao.migration.v2306.DeleteOrphanCpiArtifactArchives;
import com.garravan.irt.dao.migration.v2306.RenameMigrationProfileType;
import com.garravan.irt.dao.migration.v2308.AddNameMappingRulesForFunctionLibraries;
import com.garravan.irt.dao.migration.v2309.MigrationTemplatesInitialization;
import com.garravan.irt.dao.migration.v2310.LinkUnexpectedTestRunResultsAndMessageRuns;
import com.garravan.irt.dao.migration.v2310.RenameAgentPropertyOnlyManualModulesUpdate;
import com.garravan.irt.dao.migration.v2311.AddProcessDirectSenderMigrationTemplate;
import com.garravan.irt.dao.migration.v2311.MigrateDisplayedNameFromAdditionalDataToTrackedObject;
import com.garravan.irt.dao.migration.v2311.RenameTestConfigurationPropertiesSplitterScenario;
import com.garravan.irt.dao.migration.v2312.DeleteWrongLinksToSourcePiObjects;
import com.garravan.irt.dao.migration.v2312.UpdateSoapMigrationTemplates;
import com.garravan.irt.dao.migration.v2401.InitializeIflowTechnicalNameForMessages;
import com.garravan.irt.dao.migration.v2401.RenameRecordingConfigurationPropertyRecordJsonPayloadsIfPossible;
import com.garravan.irt.dao.migration.v2401.UpdateSsoUrlForCloudFoundryAgentsWithoutCustomIdp;
import com.garravan.irt.dao.migration.v2402.AddSFTPMigrationTemplates;
import com.garravan.irt.dao.migration.v2402.InitializeTagScopeForExistingTechnicalTags;
import com.garravan.irt.dao.migration.v2404.InitLandscapeEmailNotificationConfig;
import com.garravan.irt.dao.migration.v2404.InitTransportExecutors;
import com.garravan.irt.dao.migration.v2405.RenameReceiverProjectionConfigs;
import com.garravan.irt.dao.migration.v2405.UpdateProcessDirectSenderMigrationTemplate;
import com.garravan.irt.dao.migration.v2406.MigratePidMappingRules;
import com.garravan.irt.dao.migration.v2408.ChangeInterfaceDeterminationUrlToCollection;
import com.garravan.irt.dao.migration.v2408.InitPlatformForConsumers;
import com.garravan.irt.dao.migration.v2409.CalculateFingerprintForCpiTrackedObjects;
import com.garravan.irt.dao.migration.v2409.InitParentObjectTypeForResources;
import com.garravan.irt.dao.migration.v2409.InitPropertySkipSynchronizationOfDataTypesByDefault;
import com.garravan.irt.dao.migration.v2410.AddNameMappingRulesForImportedArchives;
import com.garravan.irt.dao.migration.v2410.ChangeOrganizationProgressEventsExternalConfiguration;
import com.garravan.irt.dao.migration.v2410.CreateJDBCSenderMigrationTemplate;
import com.garravan.irt.dao.migration.v2410.InitMigratedTestCasesAndMessagesCountersInTheOrganizationProgressEvent;
import com.garravan.irt.dao.migration.v2410.UpdateRestSenderMigrationTemplate;
import com.garravan.irt.dao.migration.v2411.InitIntegrationSuiteBooleanParametersForAgents;
import com.garravan.irt.dao.migration.v2411.InitWebApiAccessModeForAgents;
import com.garravan.irt.dao.migration.v2412.ConsolidateDuplicateMplStats;
import com.garravan.irt.dao.migration.v2412.InitXsltModeForMigrationSettings;
import com.garravan.irt.dao.migration.v2412.InitializeDefaultCommentPropagationPolicyForCpiLandscapes;
import com.garravan.irt.dao.migration.v2502.UpdateJMSMigrationTemplates;
import com.garravan.irt.dao.migration.v2504.MigrateToAlertsRetentionConfig;
import com.garravan.irt.dao.migration.v2506.InitializeDefaultCompareXmlAttributesProperty;
import com.garravan.irt.dao.migration.v2506.InitializeGarravanTrialPassportForCloud;
import com.garravan.irt.dao.migration.v2506.SecondaryMigrationTemplatesInitializationForCloud;
import com.garravan.irt.dao.migration.v2510.FixRunStepsFilterForB2bIntegrationObjects;
import com.garravan.irt.dao.migration.v2510.InitB2bFlagsForCpiAgents;
import com.garravan.irt.dao.migration.v2510.InitializeReplacementRules;
import com.garravan.irt.dao.migration.v2511.AddApiTargetEndpointNameInTransportConfigurationParameters;
import com.garravan.irt.dao.migration.v2511.DeleteExistingMigs;
import com.garravan.irt.dao.migration.v2511.DeleteExistingMigsAndMags;
import com.garravan.irt.dao.migration.v2511.InitB2bPurposeAndEnableB2bFunctionsFlag;
import com.garravan.irt.dao.migration.v2603.InitCreateAgreementRequest;
import com.garravan.irt.dao.migration.v2603.UpdateDoUseOAuthForTesting;
import com.garravan.irt.dao.migration.v2604.InitB2BScenarioObjectData;
import com.garravan.irt.dao.migration.v2604.PrepareAgreementTemplatesForVersioning;
import com.garravan.irt.dao.migration.v2604.UpdateAlertsLifetimePeriod;
import com.garravan.irt.dao.migration.v2604.UpdateMigrationTemplatesForCloudConnectorSupport;
import com.garravan.irt.dao.migration.v2605.InitB2BScenarioPresets;
import com.garravan.irt.dao.migration.v2606.AddAgreementVersioningColumnsToBasicOverviewPreset;
import com.garravan.irt.dao.migration.v2606.InitCloudPlatformTypeForApiHubAgents;
import com.garravan.irt.dao.migration.v2606.InitDiscoveryContentPostfixMappingRule;
import com.garravan.irt.dao.migration.v2606.InitMagDetailsColumnsForBasicOverviewPreset;
import com.garravan.irt.dao.migration.v2606.InitMagMappingTypeForCloudMagVersions;
import com.garravan.irt.dao.migration.v2606.PrepareAgreementsForVersioning;
import com.garravan.irt.dao.migration.v2606.PrepareB2BScenariosForVersioning;
import com.garravan.irt.dao.migration.v2608.DeleteLegacyB2BScenarioLeftovers;
import com.garravan.irt.dao.migration.v2608.DisableB2bFlagsForNonIntegrationSuiteAgents;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnBean(name = "irtCustomChangesService")
@RequiredArgsConstructor
@DependsOn("irtCustomChangesService")
@Slf4j
public class DataMigrationService {

	/**
	 * Each field is one migration step that Spring must be able to resolve as a bean; if any type
	 * has no matching bean, constructing this service fails before any step runs. Adding a step
	 * takes both a new final field here and a call in executeDataMigration. The field order only
	 * fixes the generated constructor's parameter order; the order of execution comes solely from
	 * the calls in executeDataMigration.
	 */
	private final SaAndRaTransportConfigurationDataCreation saAndRaTransportConfigurationDataCreation;
	private final SwcIdInitialization swcIdInitialization;
	private final RfcMessagesMigration rfcMessagesMigration;
	private final FixingUsageOfScenarioMappingFlagInTransportConfigurationsForBinaryProLandscapes fixingUsageOfScenarioMappingFlagInTransportConfigurationsForBinaryProLandscapes;
	private final ESRTrackedObjectsDuplicationResolver esrTrackedObjectsDuplicationResolver;
	private final TrackedObjectUniqueKeyTableInitialization trackedObjectUniqueKeyTableInitialization;
	private final AddTrackedObjectNameMappingRules addTrackedObjectNameMappingRules;
	private final RemoveRedundantPrefixFromEmail removeRedundantPrefixFromEmail;
	private final UpdateTrackedObjectNameMappingRules updateTrackedObjectNameMappingRules;
	private final AddNameMappingRulesForScriptCollectionAndCpiMessageMapping addNameMappingRulesForScriptCollectionAndCpiMessageMapping;
	private final FetchPolicyInitialization fetchPolicyInitialization;
	private final RemoveNewRecordingRequests removeNewRecordingRequests;
	private final MigrateExternalTicketLinkToTicketModel migrateExternalTicketLinkToTicketModel;
	private final UpdateQueueNameMappingRules updateQueueNameMappingRules;
	private final RenameMigrationProfileType renameMigrationProfileType;
	private final DeleteOrphanCpiArtifactArchives deleteOrphanCpiArtifactArchives;
	private final AddNameMappingRulesForFunctionLibraries addNameMappingRulesForFunctionLibraries;
	private final MigrationTemplatesInitialization migrationTemplatesInitialization;
	private final LinkUnexpectedTestRunResultsAndMessageRuns linkUnexpectedTestRunResultsAndMessageRuns;
	private final RenameAgentPropertyOnlyManualModulesUpdate renameAgentPropertyOnlyManualModulesUpdate;
	private final RenameTestConfigurationPropertiesSplitterScenario renameTestConfigurationPropertiesSplitterScenario;
	private final AddProcessDirectSenderMigrationTemplate addProcessDirectSenderMigrationTemplate;
	private final MigrateDisplayedNameFromAdditionalDataToTrackedObject migrateDisplayedNameFromAdditionalDataToTrackedObject;
	private final DeleteWrongLinksToSourcePiObjects deleteWrongLinksToSourcePiObjects;
	private final UpdateSoapMigrationTemplates updateSoapMigrationTemplates;
	private final InitializeIflowTechnicalNameForMessages initializeIflowTechnicalNameForMessages;
	private final RenameRecordingConfigurationPropertyRecordJsonPayloadsIfPossible renameRecordingConfigurationPropertyRecordJsonPayloadsIfPossible;
	private final UpdateSsoUrlForCloudFoundryAgentsWithoutCustomIdp updateSsoUrlForCloudFoundryAgentsWithoutCustomIdp;
	private final InitializeTagScopeForExistingTechnicalTags initializeTagScopeForExistingTechnicalTags;
	private final AddSFTPMigrationTemplates addSFTPMigrationTemplates;
	private final InitTransportExecutors initTransportExecutors;
	private final InitLandscapeEmailNotificationConfig initLandscapeEmailNotificationConfig;
	private final RenameReceiverProjectionConfigs renameReceiverProjectionConfigs;
	private final UpdateProcessDirectSenderMigrationTemplate updateProcessDirectSenderMigrationTemplate;
	private final MigratePidMappingRules migratePidMappingRules;
	private final InitPlatformForConsumers initPlatformForConsumers;
	private final ChangeInterfaceDeterminationUrlToCollection changeInterfaceDeterminationUrlToCollection;
	private final CalculateFingerprintForCpiTrackedObjects calculateFingerprintForCpiTrackedObjects;
	private final InitPropertySkipSynchronizationOfDataTypesByDefault initPropertySkipSynchronizationOfDataTypesByDefault;
	private final InitParentObjectTypeForResources initParentObjectTypeForResources;
	private final AddNameMappingRulesForImportedArchives addNameMappingRulesForImportedArchives;
	private final ChangeOrganizationProgressEventsExternalConfiguration changeOrganizationProgressEventsExternalConfiguration;
	private final InitMigratedTestCasesAndMessagesCountersInTheOrganizationProgressEvent initMigratedTestCasesAndMessagesCountersInTheOrganizationProgressEvent;
	private final UpdateRestSenderMigrationTemplate updateRestSenderMigrationTemplate;
	private final CreateJDBCSenderMigrationTemplate createJDBCSenderMigrationTemplate;
	private final InitWebApiAccessModeForAgents initWebApiAccessModeForAgents;
	private final InitIntegrationSuiteBooleanParametersForAgents initIntegrationSuiteBooleanParametersForAgents;
	private final InitializeDefaultCommentPropagationPolicyForCpiLandscapes initializeDefaultCommentPropagationPolicyForCpiLandscapes;
	private final InitXsltModeForMigrationSettings initXsltModeForMigrationSettings;
	private final ConsolidateDuplicateMplStats consolidateDuplicateMplStats;
	private final UpdateJMSMigrationTemplates updateJMSMigrationTemplates;
	private final MigrateToAlertsRetentionConfig migrateToAlertsRetentionConfig;
	private final InitializeGarravanTrialPassportForCloud initializeGarravanTrialPassportForCloud;
	private final InitializeDefaultCompareXmlAttributesProperty initializeDefaultCompareXmlAttributesProperty;
	private final SecondaryMigrationTemplatesInitializationForCloud secondaryMigrationTemplatesInitializationForCloud;
	private final InitializeReplacementRules initializeReplacementRules;
	private final FixRunStepsFilterForB2bIntegrationObjects fixRunStepsFilterForB2bIntegrationObjects;
	private final InitB2bFlagsForCpiAgents initB2bFlagsForCpiAgents;
	/**
	 * This field name spells B2B differently from its type name; the call at the matching place in
	 * executeDataMigration uses the field name as written here.
	 */
	private final InitB2bPurposeAndEnableB2bFunctionsFlag initB2BPurposeAndEnableB2BFunctionsFlag;
	private final DeleteExistingMigs deleteExistingMigs;
	private final AddApiTargetEndpointNameInTransportConfigurationParameters addApiTargetEndpointNameInTransportConfigurationParameters;
	private final DeleteExistingMigsAndMags deleteExistingMigsAndMags;
	private final InitCreateAgreementRequest initCreateAgreementRequest;
	private final UpdateDoUseOAuthForTesting updateDoUseOAuthForTesting;
	private final UpdateAlertsLifetimePeriod updateAlertsLifetimePeriod;
	private final PrepareAgreementTemplatesForVersioning prepareAgreementTemplatesForVersioning;
	private final InitB2BScenarioObjectData initB2BScenarioObjectData;
	private final UpdateMigrationTemplatesForCloudConnectorSupport updateMigrationTemplatesForCloudConnectorSupport;
	/**
	 * This field name also differs in capitalization from its type, InitB2BScenarioPresets, and
	 * executeDataMigration calls it under this field name.
	 */
	private final InitB2BScenarioPresets initB2bScenarioPresets;
	private final InitCloudPlatformTypeForApiHubAgents initCloudPlatformTypeForApiHubAgents;
	private final InitDiscoveryContentPostfixMappingRule initDiscoveryContentPostfixMappingRule;
	private final PrepareAgreementsForVersioning prepareAgreementsForVersioning;
	private final PrepareB2BScenariosForVersioning prepareB2BScenariosForVersioning;
	private final AddAgreementVersioningColumnsToBasicOverviewPreset addAgreementVersioningColumnsToBasicOverviewPreset;
	private final InitMagDetailsColumnsForBasicOverviewPreset initMagDetailsColumnsForBasicOverviewPreset;
	private final InitMagMappingTypeForCloudMagVersions initMagMappingTypeForCloudMagVersions;
	private final DeleteLegacyB2BScenarioLeftovers deleteLegacyB2BScenarioLeftovers;
	private final DisableB2bFlagsForNonIntegrationSuiteAgents disableB2bFlagsForNonIntegrationSuiteAgents;

	/**
	 * Runs once after every field has been injected and before Spring hands the bean out, so
	 * context startup waits until every step has returned. Each start of the context calls all
	 * steps again, and whether a step repeats work on a later start depends on the step itself,
	 * since nothing here records which steps already ran. There is no try/catch, so an exception
	 * from any step propagates out of this method and makes Spring fail creation of this bean,
	 * leaving every step after it unrun.
	 */
	@PostConstruct
	public void executeDataMigration() {
		// Together with the closing log line this brackets the run, so a log that shows this
		// message without the completion message means a step threw or startup stopped partway.
		log.info("Processing data migrations...");

		// Steps run strictly in sequence, and each one starts only after all the calls above it
		// have returned, so every step sees whatever the earlier ones changed. Moving a call
		// changes what data it finds when it runs. Apart from the two lines that call
		// processOnlyForCloud, every step is invoked through process with the argument true.
		saAndRaTransportConfigurationDataCreation.process(true);
		swcIdInitialization.process(true);
		rfcMessagesMigration.process(true);
		fixingUsageOfScenarioMappingFlagInTransportConfigurationsForBinaryProLandscapes.process(true);
		// The duplication resolver runs directly before the unique key table initialization on the
		// next line, so that table step always works on data the resolver has already processed.
		esrTrackedObjectsDuplicationResolver.process(true);
		trackedObjectUniqueKeyTableInitialization.process(true);
		// Adding the tracked object name mapping rules comes two calls before the step that
		// updates tracked object name mapping rules, so the update step always runs after the add
		// step has returned.
		addTrackedObjectNameMappingRules.process(true);
		removeRedundantPrefixFromEmail.process(true);
		updateTrackedObjectNameMappingRules.process(true);
		addNameMappingRulesForScriptCollectionAndCpiMessageMapping.process(true);
		fetchPolicyInitialization.process(true);
		removeNewRecordingRequests.process(true);
		migrateExternalTicketLinkToTicketModel.process(true);
		updateQueueNameMappingRules.process(true);
		renameMigrationProfileType.process(true);
		deleteOrphanCpiArtifactArchives.process(true);
		addNameMappingRulesForFunctionLibraries.process(true);
		// Migration templates are initialized here, before every later call that adds or updates
		// templates, such as the process direct, SOAP, SFTP, REST, JDBC and JMS template steps
		// further down.
		migrationTemplatesInitialization.process(true);
		linkUnexpectedTestRunResultsAndMessageRuns.process(true);
		renameAgentPropertyOnlyManualModulesUpdate.process(true);
		renameTestConfigurationPropertiesSplitterScenario.process(true);
		addProcessDirectSenderMigrationTemplate.process(true);
		migrateDisplayedNameFromAdditionalDataToTrackedObject.process(true);
		deleteWrongLinksToSourcePiObjects.process(true);
		updateSoapMigrationTemplates.process(true);
		initializeIflowTechnicalNameForMessages.process(true);
		renameRecordingConfigurationPropertyRecordJsonPayloadsIfPossible.process(true);
		updateSsoUrlForCloudFoundryAgentsWithoutCustomIdp.process(true);
		initializeTagScopeForExistingTechnicalTags.process(true);
		addSFTPMigrationTemplates.process(true);
		initTransportExecutors.process(true);
		initLandscapeEmailNotificationConfig.process(true);
		renameReceiverProjectionConfigs.process(true);
		// The process direct sender template update comes after the call that adds that template,
		// which runs earlier in this chain.
		updateProcessDirectSenderMigrationTemplate.process(true);
		migratePidMappingRules.process(true);
		initPlatformForConsumers.process(true);
		changeInterfaceDeterminationUrlToCollection.process(true);
		calculateFingerprintForCpiTrackedObjects.process(true);
		initPropertySkipSynchronizationOfDataTypesByDefault.process(true);
		initParentObjectTypeForResources.process(true);
		addNameMappingRulesForImportedArchives.process(true);
		changeOrganizationProgressEventsExternalConfiguration.process(true);
		initMigratedTestCasesAndMessagesCountersInTheOrganizationProgressEvent.process(true);
		updateRestSenderMigrationTemplate.process(true);
		createJDBCSenderMigrationTemplate.process(true);
		initWebApiAccessModeForAgents.process(true);
		initIntegrationSuiteBooleanParametersForAgents.process(true);
		initializeDefaultCommentPropagationPolicyForCpiLandscapes.process(true);
		initXsltModeForMigrationSettings.process(true);
		consolidateDuplicateMplStats.process(true);
		updateJMSMigrationTemplates.process(true);
		migrateToAlertsRetentionConfig.process(true);
		// This step is called through processOnlyForCloud, not process, and with false rather than
		// the true passed everywhere else. What that flag selects is decided inside the step, so
		// changing it here changes that step's behaviour and not the chain around it.
		initializeGarravanTrialPassportForCloud.processOnlyForCloud(false);
		initializeDefaultCompareXmlAttributesProperty.process(true);
		// Like the trial passport line above it, this step goes through processOnlyForCloud, but
		// it passes true. These two calls are the only places where the argument differs.
		secondaryMigrationTemplatesInitializationForCloud.processOnlyForCloud(true);
		initializeReplacementRules.process(true);
		fixRunStepsFilterForB2bIntegrationObjects.process(true);
		initB2bFlagsForCpiAgents.process(true);
		initB2BPurposeAndEnableB2BFunctionsFlag.process(true);
		// The MIG deletion runs by itself here, and the combined MIG and MAG deletion runs
		// separately two calls later, with the transport configuration parameter step between
		// them. Both run before the agreement and MAG steps further down.
		deleteExistingMigs.process(true);
		addApiTargetEndpointNameInTransportConfigurationParameters.process(true);
		deleteExistingMigsAndMags.process(true);
		initCreateAgreementRequest.process(true);
		updateDoUseOAuthForTesting.process(true);
		updateAlertsLifetimePeriod.process(true);
		// The agreement template versioning preparation runs before prepareAgreementsForVersioning
		// and prepareB2BScenariosForVersioning further down, so those calls always see templates
		// this step has already handled.
		prepareAgreementTemplatesForVersioning.process(true);
		// B2B scenario object data is initialized before the scenario presets and before
		// prepareB2BScenariosForVersioning, which both run later in the chain.
		initB2BScenarioObjectData.process(true);
		updateMigrationTemplatesForCloudConnectorSupport.process(true);
		initB2bScenarioPresets.process(true);
		initCloudPlatformTypeForApiHubAgents.process(true);
		initDiscoveryContentPostfixMappingRule.process(true);
		// Agreements are prepared for versioning directly before B2B scenarios, and both run
		// before the step that adds agreement versioning columns to the basic overview preset.
		prepareAgreementsForVersioning.process(true);
		prepareB2BScenariosForVersioning.process(true);
		// The basic overview preset gets the agreement versioning columns here and the MAG details
		// columns on the next line, so both preset steps run after all versioning preparation
		// above.
		addAgreementVersioningColumnsToBasicOverviewPreset.process(true);
		initMagDetailsColumnsForBasicOverviewPreset.process(true);
		initMagMappingTypeForCloudMagVersions.process(true);
		// The leftover cleanup for legacy B2B scenarios runs after every other B2B scenario step
		// in this chain, so it always sees their results.
		deleteLegacyB2BScenarioLeftovers.process(true);
		// Disabling B2B flags for non Integration Suite agents comes last, after
		// initB2bFlagsForCpiAgents and initB2BPurposeAndEnableB2BFunctionsFlag earlier, so it acts
		// on the flags those steps left. A new step appended after this call keeps the relative
		// order of every existing step.
		disableB2bFlagsForNonIntegrationSuiteAgents.process(true);
		// Logged only when every step above returned normally; if any step throws, this line is
		// never reached.
		log.info("Data migrations processing completed");
	}
}
