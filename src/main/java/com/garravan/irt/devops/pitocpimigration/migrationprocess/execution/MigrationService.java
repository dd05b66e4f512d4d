/*
 * Converts a PI integration object, either an ICO or a receiver determination, into one or more
 * CPI IFlows in two phases, each a step whose parameters Camel binds from the message body and
 * headers. checkAndPrepareDataForMigration gathers the object, its channels, mappings and
 * templates, converts each included IFlow to a bundled model, saves the conversion inputs into zip
 * archives and returns a preview. buildIFlows later reopens those archives, rebuilds each IFlow
 * from the archived inputs and the final IFlow data, and stores the request and results on the
 * MigrationProcessContext. uploadIFlow, deployIFlow and uploadPartnerDirectoryObjects then fetch a
 * context by the processId header to create or update the IFlow, deploy it and, under PIPELINE_ALL
 * only, write Partner Directory entries.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.integration.cpi.entity.partner_directory.AlternativePartner;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.InboundProcessing;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ReceiverDeterminationMapping;
import com.garravan.integration.directory.dto.Receivers750;
import com.garravan.integration.directory.mapper.IntegratedConfiguration750ToIntegratedConfigurationMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.SwcMappingNotFoundException;
import com.garravan.irt.common.facade.CpiRuntimeArtifactServiceFacade;
import com.garravan.irt.common.facade.RuntimeProfileAvailabilityFacade;
import com.garravan.irt.common.facade.SwcMappingServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;
import com.garravan.irt.common.model.enumeration.CloudConnectorAvailability;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.InterfaceProjectionConfig;
import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.cpi.integration.CpiIntegrationObjectDataRuntimeLoader;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.MigrationTemplateDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.DualStackMigrationService;
import com.garravan.irt.devops.pitocpimigration.MigrationConfigurationService;
import com.garravan.irt.devops.pitocpimigration.MigrationUtilsService;
import com.garravan.irt.devops.pitocpimigration.PartnerDirectoryService;
import com.garravan.irt.devops.pitocpimigration.PipelineAllProfileService;
import com.garravan.irt.devops.pitocpimigration.WildcardReceiverIcoService;
import com.garravan.irt.devops.pitocpimigration.WildcardSenderIcoService;
import com.garravan.irt.devops.pitocpimigration.bpmn.converter.GraphToBpmnConverter;
import com.garravan.irt.devops.pitocpimigration.bpmn.dto.GraphToBpmnConversionResult;
import com.garravan.irt.devops.pitocpimigration.config.MigrationScriptCollectionConfig;
import com.garravan.irt.devops.pitocpimigration.conversion.ChannelData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionProcessor;
import com.garravan.irt.devops.pitocpimigration.conversion.ICOParameters;
import com.garravan.irt.devops.pitocpimigration.conversion.IFlowParameters;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.sendercomminication.FileContentConverterGenerator;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.ChannelMapping;
import com.garravan.irt.devops.pitocpimigration.dto.DualStackData;
import com.garravan.irt.devops.pitocpimigration.dto.FileContentConversionMode;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationResult;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.dto.ParameterValueReplacementTable;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.dto.XsltMode;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationConfigurationResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationPreview;
import com.garravan.irt.devops.pitocpimigration.dto.response.SenderAgreementOption;
import com.garravan.irt.devops.pitocpimigration.exception.MissingLinkException;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.mapping.B2BMessageMappingData;
import com.garravan.irt.devops.pitocpimigration.mapping.FileContentConverterData;
import com.garravan.irt.devops.pitocpimigration.mapping.MessageMappingConversionResult;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.IFlowMigrationData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.InterfaceSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationCheckProcessStage;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessStage;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.process.MigrationProcessManager;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ConversionArchiveData;
import com.garravan.irt.devops.pitocpimigration.model.datapreparation.ResourceConversionInputData;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConversionResult;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceType;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistryFactory;
import com.garravan.irt.devops.pitocpimigration.utils.BundledModelUtils;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;
import com.garravan.irt.devops.transport.pro.ReceiversAndInterfacesProjectionService;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.service.LicenseService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import net.lingala.zip4j.ZipFile;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;

import static java.lang.String.format;
import static java.util.Arrays.asList;

/**
 * Every field is an injected collaborator assigned once in the constructor; the data of a single
 * migration travels through the context objects, the request objects and the archives rather than
 * through fields of this class.
 */
@Slf4j
@Service
public class MigrationService extends AbstractMigrationService {

    /**
     * Applies the receiver and interface exclusions of one IFlow's projection configs before that
     * IFlow's child objects are processed.
     */
    private final ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService;
    /**
     * Source of the software component version id mapping of the source agent; a missing mapping
     * only yields a warning and a null map.
     */
    private final SwcMappingServiceFacade              swcMappingServiceFacade;
    /**
     * Derives the receiver and interface settings from the integrated configuration and turns them
     * into receiver projection configs.
     */
    private final ReceiverSettingsService              receiverSettingsService;
    /**
     * Writes and deletes the Partner Directory parameters, XSLTs, endpoints and the alternative
     * partner for PIPELINE_ALL migrations.
     */
    private final PartnerDirectoryService              partnerDirectoryService;
    private final PipelineAllProfileService            pipelineAllProfileService;

    private final DualStackMigrationService dualStackMigrationService;
    private final MigrationUtilsService    migrationUtilsService;
    private final WildcardSenderIcoService   wildcardSenderIcoService;
    private final WildcardReceiverIcoService wildcardReceiverIcoService;

    private final OperationMappingMigrationService           operationMappingMigrationService;
    private final MigrationConfigurationService              migrationConfigurationService;
    private final MigrationSettingsService                   migrationSettingsService;
    private final MigrationLogsTaggingRulesService           migrationLogsTaggingRulesService;
    /**
     * Fetches a MigrationProcessContext by the processId header in the upload, deploy and Partner
     * Directory steps; uploadPartnerDirectoryObjects reads the check request from that context,
     * the kind of data passToNextStep puts on the context handed to buildIFlows.
     */
    private final MigrationProcessManager                    migrationProcessManager;
    private final RequestContextCreationService              requestContextCreationService;
    /**
     * Writes the conversion inputs into zip archives during the check and provides the archives
     * folder and the object mapper used to read them back during the build.
     */
    private final ConversionArchiveDataComponent             conversionArchiveDataComponent;
    private final ContentConverterLoader                     contentConverterLoader;
    private final CpiIntegrationFlowClient                   cpiIntegrationFlowClient;
    private final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;
    private final IntegrationPackageClient                   integrationPackageClient;
    private final CpiIntegrationObjectDataRuntimeLoader      cpiIntegrationObjectDataRuntimeLoader;
    /**
     * Creates a SharedArtifactRegistry for one check or one build; the registry answers shared
     * artifact lookups and reports the CPI resources processed so far.
     */
    private final SharedArtifactRegistryFactory              sharedArtifactRegistryFactory;
    private final AgentDao                                   agentDao;
    private final MigrationTemplateDao                       migrationTemplateDao;
    /**
     * Empty IFlow archive from the classpath into which each BPMN model is packed; its bytes are
     * read again for every converted IFlow.
     */
    private final Resource templateIFlowArchive;
    /**
     * Reads the runtime status of deployed artifacts, used to test whether required script
     * collections are in the 'STARTED' state.
     */
    private final CpiRuntimeArtifactServiceFacade cpiRuntimeArtifactServiceFacade;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    /**
     * Lists the runtime profile ids available on a CPI agent for the check made before any
     * conversion.
     */
    private final RuntimeProfileAvailabilityFacade runtimeProfileAvailabilityFacade;

    /**
     * Spring passes every collaborator in; the four that the shared base class needs go to super,
     * and integrationObjectSearchService is kept both there and in this class.
     */
    public MigrationService(ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService,
                            SwcMappingServiceFacade swcMappingServiceFacade,
                            PartnerDirectoryService partnerDirectoryService,
                            DualStackMigrationService dualStackMigrationService,
                            OperationMappingMigrationService operationMappingMigrationService,
                            ConversionArchiveDataComponent conversionArchiveDataComponent,
                            CpiIntegrationFlowClient cpiIntegrationFlowClient,
                            CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient,
                            IntegrationPackageClient integrationPackageClient,
                            TrackedObjectDao trackedObjectDao,
                            TrackedObjectSearchService trackedObjectSearchService,
                            LicenseService licenseService,
                            ReceiverSettingsService receiverSettingsService,
                            MigrationSettingsService migrationSettingsService,
                            CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader,
                            PipelineAllProfileService pipelineAllProfileService,
                            MigrationUtilsService migrationUtilsService,
                            WildcardSenderIcoService wildcardSenderIcoService,
                            WildcardReceiverIcoService wildcardReceiverIcoService,
                            MigrationConfigurationService migrationConfigurationService,
                            MigrationLogsTaggingRulesService migrationLogsTaggingRulesService,
                            MigrationProcessManager migrationProcessManager,
                            RequestContextCreationService requestContextCreationService,
                            ContentConverterLoader contentConverterLoader,
                            SharedArtifactRegistryFactory sharedArtifactRegistryFactory,
                            AgentDao agentDao,
                            MigrationTemplateDao migrationTemplateDao,
                            @Value("classpath:pitocpimigration/iflow-template.zip") Resource templateIFlowArchive,
                            CpiRuntimeArtifactServiceFacade cpiRuntimeArtifactServiceFacade,
                            IntegrationObjectSearchService integrationObjectSearchService,
                            RuntimeProfileAvailabilityFacade runtimeProfileAvailabilityFacade) {

        super(
            integrationObjectSearchService,
            trackedObjectSearchService,
            trackedObjectDao,
            licenseService
        );
        this.receiversAndInterfacesProjectionService = receiversAndInterfacesProjectionService;
        this.swcMappingServiceFacade = swcMappingServiceFacade;
        this.partnerDirectoryService = partnerDirectoryService;
        this.dualStackMigrationService = dualStackMigrationService;
        this.operationMappingMigrationService = operationMappingMigrationService;
        this.conversionArchiveDataComponent = conversionArchiveDataComponent;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.cpiIntegrationFlowExternalConfigurationsClient = cpiIntegrationFlowExternalConfigurationsClient;
        this.integrationPackageClient = integrationPackageClient;
        this.receiverSettingsService = receiverSettingsService;
        this.migrationSettingsService = migrationSettingsService;
        this.cpiIntegrationObjectDataRuntimeLoader = cpiIntegrationObjectDataRuntimeLoader;
        this.pipelineAllProfileService = pipelineAllProfileService;
        this.migrationUtilsService = migrationUtilsService;
        this.wildcardSenderIcoService = wildcardSenderIcoService;
        this.wildcardReceiverIcoService = wildcardReceiverIcoService;
        this.migrationConfigurationService = migrationConfigurationService;
        this.migrationLogsTaggingRulesService = migrationLogsTaggingRulesService;
        this.migrationProcessManager = migrationProcessManager;
        this.requestContextCreationService = requestContextCreationService;
        this.contentConverterLoader = contentConverterLoader;
        this.sharedArtifactRegistryFactory = sharedArtifactRegistryFactory;
        this.agentDao = agentDao;
        this.migrationTemplateDao = migrationTemplateDao;
        this.templateIFlowArchive = templateIFlowArchive;
        this.cpiRuntimeArtifactServiceFacade = cpiRuntimeArtifactServiceFacade;
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.runtimeProfileAvailabilityFacade = runtimeProfileAvailabilityFacade;
    }

    /**
     * First phase of a migration: it resolves the PI object and every input, fills defaults in the
     * request, converts each included IFlow and returns a preview that is also stored on the
     * context. The request object is changed in place (stored settings, defaults, receiver
     * settings, processed CPI resources) and is handed to the archive builders, from whose
     * archives buildIFlows later reads a request back. A failure in one IFlow ends the loop; the
     * catch still builds and stores a preview from the archives made so far and then rethrows.
     */
    public MigrationPreview checkAndPrepareDataForMigration(@Body MigrationCheckProcessContext migrationCheckProcessContext) {
        log.debug("#checkAndPrepareDataForMigration: migrationCheckProcessContext = {}", migrationCheckProcessContext);
        // The stage is set before any lookup, so a failure anywhere below happens while the
        // context shows this stage.
        migrationCheckProcessContext.setStage(MigrationCheckProcessStage.COLLECT_DATA_AND_CONVERT_RESOURCES.name());
        MigrationCheckRequest migrationCheckRequest = migrationCheckProcessContext.getMigrationCheckRequest();
        String organizationId = migrationCheckRequest.getOrganizationId();
        // The same flag goes to every DAO and service call of this check so they all use the same
        // kind of SQL session.
        boolean batchMode = migrationCheckRequest.isUseBatchSqlSession();

        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectWithRelatedObjects(migrationCheckRequest.getPiIntegrationObjectId(), organizationId);
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        // Stored settings are merged in before the defaults below, and those defaults only touch
        // values that are still null, so they fill just what neither the request nor the stored
        // settings supplied.
        migrationSettingsService.enrichMigrationCheckRequestWithStoreMigrationSettings(migrationCheckRequest, proIntegrationObjectData, batchMode);

        migrationCheckRequest.initProfileTypeIfNull();
        migrationCheckRequest.initRuntimeProfileIfNull();
        // Runs after initRuntimeProfileIfNull so a filled profile id is checked; a profile missing
        // on the target agent aborts the check before anything is loaded or converted.
        validateRuntimeProfileIsAvailable(migrationCheckRequest, organizationId);

        MigrationOptions migrationOptions = migrationCheckRequest.getMigrationOptions();
        ProfileType profileType = migrationOptions.getProfileType();

        // The B2B scenario profile is refused before any agent, tracked object or payload is
        // loaded.
        if (profileType == ProfileType.B2B_SCENARIO) {
            throw new ApplicationException("B2B Scenario profile is not supported since release 2510");
        }

        // The source agent owns the PI object and the target agent is the CPI agent chosen in the
        // request; both are looked up within the organization.
        Agent sourceAgent = agentDao.getByIdAndOrganizationId(integrationObject.getAgentId(), organizationId, batchMode);
        Agent targetAgent = agentDao.getByIdAndOrganizationId(migrationCheckRequest.getCpiAgentId(), organizationId, batchMode);
        String trackedObjectId = proIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId();
        TrackedObject trackedObject = this.trackedObjectDao.getById(trackedObjectId, batchMode);
        // The ICO payload is reached through the tracked object recorded in the object's
        // additional data, not through the integration object itself.
        CommonIntegratedConfiguration commonIntegratedConfiguration = migrationUtilsService.getCommonIntegratedConfiguration(trackedObject.getPayloadId(), batchMode);

        MigrationLogData migrationLogData = new MigrationLogData();

        // Stays null when no mapping is stored for the source agent; the check then continues with
        // a warning, and the null map is passed to every IFlow conversion.
        Map<String, LinkedHashSet<String>> swcIdsMapping = null;
        try {
            swcIdsMapping = this.swcMappingServiceFacade.getSwcIdsMappingFromDB(sourceAgent.getId(), organizationId, batchMode);
        } catch (SwcMappingNotFoundException ex) {
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.WARNING,
                MigrationLogStage.QUERY_SOFTWARE_VERSION_COMPONENTS_MAP,
                format("%s. In most cases, this isn't an issue. However, it could become problematic if you have a complex hierarchy of Software Version Components imported into each other.", ExceptionUtils.getMessage(ex)),
                ""
            );
        }

        // Filled per case below: the ICO case adds its own tracked object, the receiver
        // determination case adds the tracked objects of its interface determinations; their
        // children later supply operations and operation mappings.
        List<TrackedObject> icoOrInterfaceDeterminations = new ArrayList<>();
        // These three keep their empty or null defaults unless the object is a wildcard sender
        // ICO, the only case that resolves sender agreements.
        List<IntegrationObject> linkedSenderAgreements = Collections.emptyList();
        List<SenderAgreementOption> senderAgreementOptions = Collections.emptyList();
        IntegrationObject defaultSenderAgreement = null;
        IntegratedConfiguration750 integratedConfiguration;
        Map<CommunicationChannelID, ChannelData> channelsMap;
        // Each supported case must assign both integratedConfiguration and channelsMap; any other
        // object type is rejected.
        switch (integrationObject.getObjectType()) {
            case ICO:
                // The 7.50 form of the configuration is preferred; an older form is mapped to it,
                // and when neither exists the check fails with the tracked object in the message.
                integratedConfiguration = commonIntegratedConfiguration.getIntegratedConfiguration750();
                if (integratedConfiguration == null && commonIntegratedConfiguration.getIntegratedConfiguration() != null) {
                    integratedConfiguration = IntegratedConfiguration750ToIntegratedConfigurationMapper.integratedConfigurationToIntegratedConfiguration750(commonIntegratedConfiguration.getIntegratedConfiguration());
                }
                if (integratedConfiguration == null) {
                    throw new ApplicationException(format("Unexpected error: integratedConfiguration is null. Tracked object: %s", trackedObject));
                }

                // A wildcard sender ICO gets only its receiver channels here; its sender side
                // comes from the linked sender agreements, whose resolution also yields the
                // options shown to the user and a default agreement.
                if (integrationObject.checkIfProObjectIsWildcardSenderIco()) {
                    channelsMap = new HashMap<>();
                    migrationUtilsService.addReceiverChannelsToChannelsMap(channelsMap, proIntegrationObjectData);
                    WildcardSenderIcoService.SenderAgreementResolution senderAgreementResolution =
                        wildcardSenderIcoService.resolveSenderAgreements(
                            integrationObject, migrationOptions, channelsMap, migrationLogData, organizationId, batchMode
                        );
                    linkedSenderAgreements = senderAgreementResolution.linkedSenderAgreements();
                    senderAgreementOptions = senderAgreementResolution.senderAgreementOptions();
                    defaultSenderAgreement = senderAgreementResolution.defaultSenderAgreement();
                } else if (integrationObject.checkIfProObjectIsWildcardReceiverIco()) {
                    channelsMap = new HashMap<>();
                    migrationUtilsService.addSenderChannelToChannelsMap(channelsMap, proIntegrationObjectData);
                    List<IntegrationObject> linkedReceiverAgreements =
                        wildcardReceiverIcoService.findLinkedReceiverAgreements(integrationObject, organizationId, batchMode);
                    List<IntegrationObject> appliedReceiverAgreements =
                        wildcardReceiverIcoService.applyReceiverAgreements(
                            integratedConfiguration, linkedReceiverAgreements,
                            migrationLogData, proIntegrationObjectData.getTitle()
                        );
                    for (IntegrationObject receiverAgreement : appliedReceiverAgreements) {
                        ProIntegrationObjectData receiverAgreementProIntegrationObjectData =
                            receiverAgreement.getConcreteObjectData(ProIntegrationObjectData.class);
                        migrationUtilsService.addReceiverChannelsToChannelsMap(channelsMap, receiverAgreementProIntegrationObjectData);
                    }
                    // Only the wildcard sender case keeps a selected sender agreement id; every
                    // other case clears it, so a value left in the request has no effect on
                    // conversion.
                    migrationOptions.setSenderAgreementId(null);
                } else {
                    // A plain ICO takes its sender and receiver channels straight from its own
                    // object data.
                    channelsMap = buildChannelMap(integrationObject);
                    migrationOptions.setSenderAgreementId(null);
                }
                icoOrInterfaceDeterminations.add(trackedObject);
                break;
            case RECEIVER_DETERMINATION:
                // A receiver determination is migrated together with its dual-stack data: an
                // optional sender agreement, the receiver agreements and the interface
                // determinations.
                DualStackData dualStackData = dualStackMigrationService.collectDualStackData(integrationObject.getId(), organizationId, batchMode);
                IntegrationObject senderAgreement = dualStackData.getSenderAgreement();

                channelsMap = new HashMap<>();
                // Without a sender agreement the map holds receiver channels only.
                if (senderAgreement != null) {
                    migrationUtilsService.addSenderChannelToChannelsMap(channelsMap, senderAgreement.getConcreteObjectData(ProIntegrationObjectData.class));
                }
                for (IntegrationObject receiverAgreement : dualStackData.getReceiverAgreements()) {
                    ProIntegrationObjectData receiverAgreementProIntegrationObjectData = receiverAgreement.getConcreteObjectData(ProIntegrationObjectData.class);
                    migrationUtilsService.addReceiverChannelsToChannelsMap(channelsMap, receiverAgreementProIntegrationObjectData);
                }
                // The integrated configuration for this case is built from the dual-stack data
                // instead of being read from the payload.
                integratedConfiguration = dualStackMigrationService.prepareIntegratedConfiguration(
                    proIntegrationObjectData, dualStackData, senderAgreement, organizationId, batchMode
                );

                List<TrackedObject> interfaceDeterminationsTrackedObjects =
                    dualStackMigrationService.searchInterfaceDeterminationTrackedObjects(dualStackData, integrationObject, organizationId, batchMode);
                icoOrInterfaceDeterminations.addAll(interfaceDeterminationsTrackedObjects);
                break;
            default:
                throw new ApplicationException(format("Migration of %s is not supported", integrationObject.getObjectType()));
        }

        // Lookup by id for the per-IFlow preparation below; empty unless sender agreements were
        // resolved.
        Map<String, IntegrationObject> senderAgreementIdToSenderAgreement = Utils.buildIdToObjectMap(linkedSenderAgreements, AbstractEntity::getId);
        // All templates of the organization are loaded once for the preview result; the default
        // templates are loaded again for every IFlow in initXsltDataMapWithDefaultValues.
        List<MigrationTemplate> migrationTemplates = migrationTemplateDao.selectMigrationTemplates(organizationId);
        // One registry serves every IFlow of this check, so processed CPI resources accumulate
        // over all IFlows and are read back once when the result is built.
        SharedArtifactRegistry sharedArtifactRegistry = sharedArtifactRegistryFactory.createSharedArtifactRegistry(
            migrationCheckRequest.getCpiResources(),
            sourceAgent.getId(),
            migrationCheckRequest.getCpiAgentId(),
            migrationLogData,
            organizationId,
            batchMode
        );

        // Recomputed from the configuration, the request's list and the initial-check flag, then
        // written back into the request because later steps and the archives read it from there.
        List<ReceiverSettings> receiverSettingsList = receiverSettingsService.getReceiverSettingsList(
            integratedConfiguration, migrationCheckRequest.getReceiverSettingsList(), migrationCheckRequest.isInitialCheck(), profileType
        );
        migrationCheckRequest.setReceiverSettingsList(receiverSettingsList);

        // The order is fixed: sender name, sender interface and partner id first, then the XSLT
        // mode, then the queue name, whose default depends on the XSLT mode.
        if (ProfileType.PIPELINE_ALL.equals(profileType)) {
            initPipelineAllParameters(integratedConfiguration, migrationOptions, migrationCheckRequest.getIflowTechnicalNamePrefix());
            initXsltMode(migrationCheckRequest);
            initInboundProcessingQueueName(migrationCheckRequest);

            // Inbound IFlows are set up from the linked sender agreements and projection configs
            // are handed out to the outbound IFlows before technical names are compared.
            pipelineAllProfileService.handlePipelineInboundIflows(migrationCheckRequest, linkedSenderAgreements);
            pipelineAllProfileService.distributeProjectionConfigsForPipelineOutboundIflows(migrationCheckRequest, receiverSettingsList);

            // Duplicate technical names only add an ERROR entry to the logs; the check carries on
            // and still produces the full preview.
            List<String> duplicateTechnicalNames = migrationCheckRequest.findDuplicateTechnicalNames();
            if (!duplicateTechnicalNames.isEmpty()) {
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.ERROR,
                    MigrationLogStage.INTEGRATION_OBJECT_CONVERSION,
                    "The technical name(s) %s would be used by more than one IFlow or IFlow chain. CPI updates an existing artifact with the same name, so one would overwrite the other. Rename the IFlows so that every name is distinct before the migration.".formatted(String.join(", ", duplicateTechnicalNames)),
                    integratedConfiguration.getIntegratedConfigurationID().toString()
                );
            }

            // P2P mode allows a single mapping, so only the included set matters and a throwaway
            // set takes all mappings. Two included interfaces with mappings M1 and M2 abort the
            // check; two included interfaces that both use M1 count once and pass.
            if (migrationOptions.getXsltMode() == XsltMode.P2P) {
                List<ReceiverProjectionConfig> receiverProjectionConfigs = receiverSettingsService.receiverSettingsListToReceiverProjectionConfigs(receiverSettingsList);
                Set<DesignObjectID> notExcludedMappings = new HashSet<>();
                fetchMappingsFromInterfaceProjectionConfigs(new HashSet<>(), notExcludedMappings, receiverProjectionConfigs);
                if (notExcludedMappings.size() > 1) {
                    throw new ApplicationException("'P2P' XSLT mode may be used if only one interface is included. Exclude the rest of the interfaces or use another mode.");
                }
            }

            // In both XSLT modes these rule-based receivers enter the receiver determination XSLT
            // without their conditions, hence the manual-action entry; the message names the
            // dynamic rules whenever any exist, even if external rules exist too.
            if (migrationOptions.getXsltMode() == XsltMode.SINGLE_XSLT || migrationOptions.getXsltMode() == XsltMode.MULTIPLE_XSLTS) {
                Receivers750 receivers = integratedConfiguration.getReceivers();
                if (CollectionUtils.isNotEmpty(receivers.getExternalReceiverRule()) || CollectionUtils.isNotEmpty(receivers.getDynamicReceiverRule())) {
                    MigrationLogger.addMessage(
                        migrationLogData,
                        MigrationLogType.MANUAL_ACTION_REQUIRED,
                        MigrationLogStage.INTEGRATION_OBJECT_CONVERSION,
                        "Integration object has %s. The corresponding receivers will be added in the Receiver Determination XSLT, but you need to adjust the conditions manually.".formatted(CollectionUtils.isNotEmpty(receivers.getDynamicReceiverRule()) ? "Extended Receiver Determination" : "External Receiver Rules"),
                        integratedConfiguration.getIntegratedConfigurationID().toString()
                    );
                }
            }

        } else {
            // Outside PIPELINE_ALL the queue name default is applied only for PIPELINE_INBOUND,
            // and the first IFlow receives the projection configs built from all receiver
            // settings.
            if (ProfileType.PIPELINE_INBOUND.equals(profileType)) {
                initInboundProcessingQueueName(migrationCheckRequest);
            }
            // For B2B scenario or pipeline outbound this may cut the settings down to the first
            // receiver and its first interface before the projection configs are derived from
            // them.
            includeOnlyOneInterfaceForB2BScenarioOrPipelineOutbound(migrationCheckRequest, receiverSettingsList);
            List<ReceiverProjectionConfig> receiverProjectionConfigs = receiverSettingsService.receiverSettingsListToReceiverProjectionConfigs(receiverSettingsList);
            migrationCheckRequest.getFirstIflowMigrationData().setReceiverProjectionConfigs(receiverProjectionConfigs);
        }

        // Inbound IFlows come first, then one IFlow per included interface of each included
        // receiver; interfaces without migration data are dropped. Outside PIPELINE_ALL the
        // preview points to the archive of the first result, so this order matters.
        List<IFlowMigrationData> iFlowMigrationDataList = new ArrayList<>();
        iFlowMigrationDataList.addAll(migrationCheckRequest.getInboundIflowMigrationDataList());
        iFlowMigrationDataList.addAll(
            receiverSettingsList.stream()
                .filter(receiverSettings -> !receiverSettings.isExcluded())
                .flatMap(receiverSettings -> receiverSettings.getInterfaceSettingsList().stream())
                .filter(interfaceSettings -> !interfaceSettings.isExcluded())
                .map(InterfaceSettings::getIflowMigrationData)
                .filter(Objects::nonNull)
                .collect(Collectors.toList())
        );

        List<MigrationResult.IFlowMigrationResult> iFlowMigrationResults = new ArrayList<>();
        try {
            // Excluded IFlows get a placeholder result so the preview still lists them; they are
            // skipped later when channel mappings are collected.
            for (IFlowMigrationData iFlowMigrationData : iFlowMigrationDataList) {
                if (iFlowMigrationData.isExcluded()) {
                    MigrationResult.IFlowMigrationResult iFlowMigrationResult =
                        new MigrationResult.IFlowMigrationResult(iFlowMigrationData);
                    iFlowMigrationResults.add(iFlowMigrationResult);
                    continue;
                }
                // The configuration is prepared separately for each IFlow with that IFlow's
                // options; an exception from one IFlow ends the loop and leads to the catch below.
                convertIcoToSingleCpiIflow(
                    iFlowMigrationResults,
                    migrationCheckProcessContext,
                    iFlowMigrationData,
                    profileType,
                    integrationObject,
                    icoOrInterfaceDeterminations,
                    channelsMap,
                    wildcardSenderIcoService.prepareIntegratedConfigurationForIflow(
                        channelsMap, integratedConfiguration,
                        iFlowMigrationData.getMigrationOptions(),
                        senderAgreementIdToSenderAgreement, defaultSenderAgreement
                    ),
                    sourceAgent,
                    targetAgent,
                    sharedArtifactRegistry,
                    migrationLogData,
                    swcIdsMapping,
                    organizationId,
                    batchMode
                );
            }

            // The LinkedHashSet drops channel mappings repeated across IFlows while keeping the
            // order of first appearance.
            Set<ChannelMapping> channelMappings = iFlowMigrationResults.stream()
                .filter(iFlowMigrationResult -> !iFlowMigrationResult.getIflowMigrationData().isExcluded())
                .flatMap(iFlowMigrationResult -> iFlowMigrationResult.getChannelMappings().stream())
                .collect(Collectors.toCollection(LinkedHashSet::new));

            MigrationResult migrationResult = new MigrationResult(
                iFlowMigrationResults,
                channelMappings,
                migrationTemplates,
                migrationLogData
            );
            migrationResult.setReceiverSettingsList(receiverSettingsList);
            migrationResult.setCpiResources(sharedArtifactRegistry.getProcessedCpiResources());
            migrationResult.setSenderAgreements(senderAgreementOptions);
            migrationResult.setMigrationOptions(migrationOptions);
            // The CSV test uses a configuration prepared without IFlow options and the
            // request-level profile type, so it covers the object as a whole rather than one
            // IFlow.
            migrationResult.setHasChannelsWithCsvConversion(
                hasChannelsWithCsvConversion(
                    channelsMap,
                    wildcardSenderIcoService.prepareIntegratedConfigurationForIflow(
                        channelsMap, integratedConfiguration,
                        null, senderAgreementIdToSenderAgreement, defaultSenderAgreement
                    ),
                    profileType
                )
            );

            // PIPELINE_ALL packs all IFlow results into one combined archive whose name goes on
            // the result; other profiles reuse the archive name of the first result.
            if (ProfileType.PIPELINE_ALL.equals(profileType)) {
                String pipelineAllArchiveName = conversionArchiveDataComponent.buildArchiveForPipelineAllProfile(iFlowMigrationResults, migrationCheckRequest);
                migrationResult.setInputDataArchiveName(pipelineAllArchiveName);

                // Each inbound processing sender name is looked up among the alternative partners
                // on the target agent; a hit only adds a warning.
                for (String inboundProcessingSenderName : migrationCheckRequest.getInboundProcessingSenderNames()) {
                    lookupAlternativePartnerAndAddWarningIfExists(
                        inboundProcessingSenderName,
                        migrationOptions.getSenderInterface(),
                        targetAgent,
                        migrationLogData,
                        integratedConfiguration
                    );
                }

            } else {
                migrationResult.setInputDataArchiveName(iFlowMigrationResults.get(0).getInputDataArchiveName());
            }

            MigrationPreview migrationPreview = migrationResult.toMigrationPreview();
            migrationCheckProcessContext.setMigrationPreview(migrationPreview);

            return migrationPreview;
        } catch (Exception ex) {
            String archiveName;

            // The combined archive is built from the partial results; if that fails too, both
            // messages are joined into one exception and no preview is stored.
            if (ProfileType.PIPELINE_ALL.equals(profileType)) {
                try {
                    archiveName = conversionArchiveDataComponent.buildArchiveForPipelineAllProfile(iFlowMigrationResults, migrationCheckRequest);
                } catch (IOException | JacksonException archiveBuildingException) {
                    log.error("Can't build archive after migration error had occurred: ", archiveBuildingException);
                    throw new ApplicationException(format(
                        "Can't build archive after migration error had occurred. Initial error message: %s. Archive building error message: %s",
                        ExceptionUtils.getMessage(ex),
                        ExceptionUtils.getMessage(archiveBuildingException)), ex);
                }
            } else {
                // Without any result there is no archive to name, so the error is rethrown wrapped
                // and no preview is stored. A failure inside convertIcoToSingleCpiIflow appends a
                // result with its archive first, unless building that archive fails as well.
                if (iFlowMigrationResults.isEmpty()) {
                    throw new ApplicationException(format("Error occurred: %s", ExceptionUtils.getMessage(ex)), ex);
                }
                archiveName = iFlowMigrationResults.get(0).getInputDataArchiveName();
            }

            MigrationResult migrationResult = new MigrationResult(migrationLogData, archiveName);
            migrationResult.setReceiverSettingsList(receiverSettingsList);
            migrationResult.setCpiResources(sharedArtifactRegistry.getProcessedCpiResources());
            migrationResult.setSenderAgreements(senderAgreementOptions);
            migrationResult.setMigrationOptions(migrationOptions);
            migrationResult.setMigrationTemplates(migrationTemplates);
            migrationCheckProcessContext.setMigrationPreview(migrationResult.toMigrationPreview());

            // MissingLinkException reaches the caller with its own type; any other exception is
            // wrapped in an ApplicationException with its message.
            if (ex instanceof MissingLinkException) {
                throw (MissingLinkException) ex;
            }
            throw new ApplicationException(format("Error occurred: %s", ExceptionUtils.getMessage(ex)), ex);
        }
    }

    /**
     * Second phase: reads the archives written by the check, rebuilds the IFlows with the final
     * IFlow data of the request and stores request and results on the context for the upload
     * steps. Archive names come from the request and are resolved inside the archives folder
     * before any file is opened.
     */
    public List<MigrationResult.IFlowMigrationResult> buildIFlows(@Body MigrationProcessContext migrationProcessContext) throws Exception {
        log.debug("#buildIFlows: migrationProcessContext = {}", migrationProcessContext);
        migrationProcessContext.setStage(MigrationProcessStage.CONVERT_FROM_PI_OBJECT);
        MigrationRequest migrationRequest = migrationProcessContext.getMigrationRequest();
        String organizationId = migrationRequest.getOrganizationId();
        boolean batchMode = migrationRequest.isUseBatchSqlSession();

        List<MigrationResult.IFlowMigrationResult> iFlowMigrationResults = new ArrayList<>();
        MigrationLogData migrationLogData = new MigrationLogData();

        MigrationCheckRequest migrationCheckRequest;
        // PIPELINE_ALL uses a common archive holding the request and one nested archive per IFlow.
        if (ProfileType.PIPELINE_ALL.equals(migrationRequest.getMigrationOptions().getProfileType())) {
            String commonBasePath = resolveArchivePath(conversionArchiveDataComponent.getPiToCpiArchivesPath(), migrationRequest.getArchiveName());
            // The extraction folder is the archive path without '.zip', for example
            // 'archives/run.zip' is extracted to 'archives/run'.
            String commonUnzippedFolderPath = commonBasePath.replace(".zip", "");
            try {
                ZipFile commonZipFile = new ZipFile(commonBasePath);
                commonZipFile.extractAll(commonUnzippedFolderPath);

                migrationCheckRequest = conversionArchiveDataComponent.getMigrationCheckRequestByPath(commonUnzippedFolderPath);
                // The licence is checked for the object id read from the archived request before
                // any IFlow is built.
                validateLicenseByIntegrationObjectId(migrationCheckRequest.getPiIntegrationObjectId(), organizationId, batchMode);
                IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(migrationCheckRequest.getPiIntegrationObjectId(), organizationId, batchMode);
                // One registry serves all IFlows of this build and is fed with the CPI resources
                // recorded in the archived request.
                SharedArtifactRegistry sharedArtifactRegistry = sharedArtifactRegistryFactory.createSharedArtifactRegistry(
                    migrationCheckRequest.getCpiResources(),
                    integrationObject.getAgentId(),
                    migrationCheckRequest.getCpiAgentId(),
                    migrationLogData,
                    organizationId,
                    batchMode
                );

                List<MigrationRequest.IFlowData> iflowDataList = migrationRequest.getIflowDataList();
                for (MigrationRequest.IFlowData iFlowData : iflowDataList) {
                    // Excluded IFlows produce no result at all in this phase, unlike the
                    // placeholders made during the check.
                    if (iFlowData.getIflowMigrationData().isExcluded()) {
                        continue;
                    }

                    // Nested archive names are resolved inside the extracted common folder; a name
                    // resolving outside it fails the whole build.
                    String basePath = resolveArchivePath(commonUnzippedFolderPath, iFlowData.getArchiveName());
                    String unzippedFolderPath = basePath.replace(".zip", "");

                    ZipFile zipFile = new ZipFile(basePath);
                    zipFile.extractAll(unzippedFolderPath);

                    ConversionArchiveData conversionArchiveData = ConversionArchiveData.parseFolder(
                        unzippedFolderPath, conversionArchiveDataComponent.getObjectMapper()
                    );

                    // buildIFlow deletes the nested extraction folder but leaves the nested zip,
                    // which it passes to writeBundledModelToArchiveForDebugging.
                    MigrationResult.IFlowMigrationResult iFlowMigrationResult =
                        buildIFlow(
                            conversionArchiveData,
                            migrationCheckRequest,
                            migrationProcessContext,
                            sharedArtifactRegistry,
                            migrationRequest.getPackageName(),
                            iFlowData,
                            unzippedFolderPath, migrationLogData, integrationObject, zipFile, organizationId
                        );

                    iFlowMigrationResults.add(iFlowMigrationResult);

                    // The nested zip, after the bundled model was written into it, is added back
                    // into the common archive so the common zip carries the debugging copy.
                    commonZipFile.addFile(new File(basePath));
                }
            } finally {
                // The extracted common folder is removed whether or not a build failed; the common
                // zip itself stays in the archives folder.
                FileUtils.deleteDirectory(Paths.get(commonUnzippedFolderPath).toFile());
            }

        } else {
            // Every other profile has one archive whose extraction folder is deleted inside
            // buildIFlow.
            String basePath = resolveArchivePath(conversionArchiveDataComponent.getPiToCpiArchivesPath(), migrationRequest.getArchiveName());
            String unzippedFolderPath = basePath.replace(".zip", "");

            ZipFile zipFile = new ZipFile(basePath);
            zipFile.extractAll(unzippedFolderPath);

            ConversionArchiveData conversionArchiveData = ConversionArchiveData.parseFolder(
                unzippedFolderPath, conversionArchiveDataComponent.getObjectMapper()
            );

            migrationCheckRequest = conversionArchiveData.getMigrationCheckRequest();
            validateLicenseByIntegrationObjectId(migrationCheckRequest.getPiIntegrationObjectId(), organizationId, batchMode);
            // This path returns directly; buildIFlowOfExtractedArchive already stores the results
            // on the context through passToNextStep.
            return buildIFlowOfExtractedArchive(migrationProcessContext, conversionArchiveData, unzippedFolderPath, zipFile);
        }

        // Only the PIPELINE_ALL path reaches this point with its collected results.
        return passToNextStep(migrationProcessContext, migrationCheckRequest, iFlowMigrationResults);
    }

    /**
     * The step of buildIFlows after the licence check outside PIPELINE_ALL: builds the first IFlow
     * of the migration from its extracted archive and stores the request and result on the context.
     */
    public List<MigrationResult.IFlowMigrationResult> buildIFlowOfExtractedArchive(MigrationProcessContext migrationProcessContext,
                                                                                  ConversionArchiveData conversionArchiveData,
                                                                                  String unzippedFolderPath, ZipFile zipFile) throws Exception {
        MigrationRequest migrationRequest = migrationProcessContext.getMigrationRequest();
        String organizationId = migrationRequest.getOrganizationId();
        boolean batchMode = migrationRequest.isUseBatchSqlSession();
        List<MigrationResult.IFlowMigrationResult> iFlowMigrationResults = new ArrayList<>();
        MigrationLogData migrationLogData = new MigrationLogData();
        // Only the first IFlow data entry is used; an empty list throws before anything is built.
        MigrationRequest.IFlowData iFlowData = migrationRequest.getIflowDataList().get(0);
        MigrationCheckRequest migrationCheckRequest = conversionArchiveData.getMigrationCheckRequest();
        // The object is reloaded by id for its source agent, and the registry is built from the
        // CPI resources stored in the archived request.
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(migrationCheckRequest.getPiIntegrationObjectId(), organizationId, batchMode);
        SharedArtifactRegistry sharedArtifactRegistry = sharedArtifactRegistryFactory.createSharedArtifactRegistry(
            migrationCheckRequest.getCpiResources(),
            integrationObject.getAgentId(),
            migrationCheckRequest.getCpiAgentId(),
            migrationLogData,
            organizationId,
            batchMode
        );

        MigrationResult.IFlowMigrationResult iFlowMigrationResult =
            buildIFlow(
                conversionArchiveData,
                migrationCheckRequest,
                migrationProcessContext,
                sharedArtifactRegistry,
                migrationRequest.getPackageName(),
                iFlowData,
                unzippedFolderPath, migrationLogData, integrationObject, zipFile, organizationId
            );

        iFlowMigrationResults.add(iFlowMigrationResult);

        return passToNextStep(migrationProcessContext, migrationCheckRequest, iFlowMigrationResults);
    }

    /**
     * Passes the request and the IFlow results on to the next step of the migration.
     */
    private static List<MigrationResult.IFlowMigrationResult> passToNextStep(MigrationProcessContext migrationProcessContext,
                                                                            MigrationCheckRequest migrationCheckRequest,
                                                                            List<MigrationResult.IFlowMigrationResult> iFlowMigrationResults) {
        // Pass necessary data to the next step
        migrationProcessContext.setPiIntegrationObjectId(migrationCheckRequest.getPiIntegrationObjectId());
        migrationProcessContext.setCpiResources(migrationCheckRequest.getCpiResources());
        migrationProcessContext.setMigrationCheckRequest(migrationCheckRequest);
        migrationProcessContext.setIflowMigrationResults(iFlowMigrationResults);

        return iFlowMigrationResults;
    }

    /**
     * Example with folder '/data/arch': 'run.zip' gives '/data/arch/run.zip'; '../x.zip'
     * normalizes to '/data/x.zip' and is rejected; '' or '.' normalizes to the folder itself and
     * is rejected too. The returned string is the joined path before normalization, so a relative
     * folder stays relative.
     */
    static String resolveArchivePath(String folderPath, String archiveName) {
        Path folder = Paths.get(folderPath).toAbsolutePath().normalize();
        Path archivePath = Paths.get(folderPath, archiveName);
        Path normalizedArchivePath = archivePath.toAbsolutePath().normalize();
        if (!normalizedArchivePath.startsWith(folder) || normalizedArchivePath.equals(folder)) {
            throw new ApplicationException(format("Archive '%s' is not located in the archives folder", archiveName));
        }
        return archivePath.toString();
    }

    /**
     * Builds one IFlow from an extracted archive. The IFlow parameters in the archived conversion
     * input are replaced with the names, URL and package of the final request and context, so
     * these win over the values saved during the check.
     */
    private MigrationResult.IFlowMigrationResult buildIFlow(ConversionArchiveData conversionArchiveData,
                                                            MigrationCheckRequest migrationCheckRequest,
                                                            MigrationProcessContext migrationProcessContext,
                                                            SharedArtifactRegistry sharedArtifactRegistry,
                                                            String packageName,
                                                            MigrationRequest.IFlowData iFlowData,
                                                            String unzippedFolderPath, MigrationLogData migrationLogData, IntegrationObject integrationObject, ZipFile zipFile, String organizationId) throws Exception {
        try {
            IFlowMigrationData iflowMigrationData = iFlowData.getIflowMigrationData();
            conversionArchiveData.getConversionInputData().setIflowParameters(
                new IFlowParameters(
                    iflowMigrationData.getIflowTechnicalName(),
                    iflowMigrationData.getIflowDisplayedName(),
                    iflowMigrationData.getUrl(),
                    packageName,
                    migrationProcessContext.getIntegrationPackage().getDisplayedName(),
                    migrationCheckRequest.getMigrationOptions().getProfileType()
                )
            );

            // Resources are converted from the archived inputs; nothing is fetched from PI again
            // here.
            List<ResourceConversionResult> resourceConversionResults
                = operationMappingMigrationService.convertResources(conversionArchiveData, sharedArtifactRegistry, migrationLogData);

            MigrationConfigurationResponse migrationConfiguration = migrationConfigurationService.getMigrationConfiguration(organizationId);

            // The calculated XML from the request goes to the BPMN converter here; during the
            // check this argument is null.
            MigrationResult.IFlowMigrationResult iFlowMigrationResult = convertAndGetMigrationResult(
                migrationProcessContext,
                migrationCheckRequest,
                conversionArchiveData.getConversionInputData(),
                resourceConversionResults,
                iflowMigrationData,
                iflowMigrationData.getMigrationOptions(),
                migrationCheckRequest.getMigrationOptions().getProfileType(),
                migrationLogData,
                iFlowData.getCalculatedXml(),
                integrationObject.getAgentId(),
                migrationProcessContext.getTargetAgent(),
                sharedArtifactRegistry,
                migrationConfiguration
            );

            // The debugging copy goes into the per-IFlow zip, which buildIFlows adds to the common
            // archive under PIPELINE_ALL.
            conversionArchiveDataComponent.writeBundledModelToArchiveForDebugging(
                zipFile,
                iFlowMigrationResult.getBundledModel(),
                iflowMigrationData.getIflowTechnicalName()
            );

            // Stored on the context, from which uploadIFlow takes the description for its create
            // or update request.
            migrationProcessContext.setIflowDescription(format("Migrated from %s", conversionArchiveData.getObjectName()));

            return iFlowMigrationResult;
        } finally {
            // The extraction folder is deleted even when conversion fails, but the zip file stays.
            FileUtils.deleteDirectory(Paths.get(unzippedFolderPath).toFile());
        }
    }

    /**
     * Creates the IFlow in the target package, or updates it when an IFlow with the same technical
     * name already exists there, then aligns its runtime profile and records the migration time on
     * the context.
     */
    public void uploadIFlow(@Body MigrationResult.IFlowMigrationResult iflowMigrationResult, @Header("processId") String processId) {
        log.debug("#uploadIFlow: iflowMigrationResult = {}, processId = {}", iflowMigrationResult, processId);
        IFlowMigrationData iFlowMigrationData = iflowMigrationResult.getIflowMigrationData();

        MigrationProcessContext migrationProcessContext = migrationProcessManager.getMigrationProcessContext(processId);
        migrationProcessContext.setStage(MigrationProcessStage.UPLOAD_IFLOW);
        IntegrationPackage integrationPackage = migrationProcessContext.getIntegrationPackage();

        // Looks the IFlow up by technical name in the package held by the context; null means it
        // does not exist yet.
        CpiIntegrationObjectData iflowData = cpiIntegrationObjectDataRuntimeLoader.getCpiIFlow(
            migrationProcessContext.getTargetAgent(),
            integrationPackage.getTechnicalName(),
            integrationPackage.getDisplayedName(),
            integrationPackage.getExternalId(),
            iFlowMigrationData.getIflowTechnicalName()
        );

        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(migrationProcessContext.getTargetAgent());
        Date migratedAt = new Date();
        // An update addresses the existing IFlow by its external id, a create uses the technical
        // name as id; both send the same displayed name, description, package and bundled model.
        if (iflowData != null) {
            UpdateIFlowRequest updateIFlowRequest = UpdateIFlowRequest.builder()
                .id(iflowData.getExternalId())
                .name(iFlowMigrationData.getIflowDisplayedName())
                .description(migrationProcessContext.getIflowDescription())
                .packageExternalId(integrationPackage.getExternalId())
                .packageTechnicalName(integrationPackage.getTechnicalName())
                .bundledModel(iflowMigrationResult.getBundledModel())
                .build();

            cpiIntegrationFlowClient.updateArtifact(targetRequestContext, updateIFlowRequest);
        } else {
            CreateIFlowRequest createIFlowRequest = CreateIFlowRequest.builder()
                .id(iFlowMigrationData.getIflowTechnicalName())
                .name(iFlowMigrationData.getIflowDisplayedName())
                .description(migrationProcessContext.getIflowDescription())
                .packageExternalId(integrationPackage.getExternalId())
                .packageTechnicalName(integrationPackage.getTechnicalName())
                .bundledModel(iflowMigrationResult.getBundledModel())
                .build();

            cpiIntegrationFlowClient.createIFlow(targetRequestContext, createIFlowRequest);
        }

        // Runs after the create or update, so the external configuration it reads belongs to the
        // IFlow just uploaded.
        applyRuntimeProfileIfNecessary(migrationProcessContext, targetRequestContext, iFlowMigrationData.getIflowTechnicalName());

        // The time was taken before the upload started and is stored only after the upload and the
        // runtime profile step succeeded.
        migrationProcessContext.setMigratedAt(migratedAt);

        migrationProcessContext.logProgress(format("IFlow '%s' is uploaded to '%s'", iFlowMigrationData.getIflowTechnicalName(), migrationProcessContext.getTargetAgent().getSystemId()));
    }

    /**
     * Triggers deployment of the IFlow by its technical name through the public API and logs the
     * displayed name; no deployment status is read here.
     */
    public void deployIFlow(@Body MigrationResult.IFlowMigrationResult iflowMigrationResult, @Header("processId") String processId) {
        MigrationProcessContext migrationProcessContext = migrationProcessManager.getMigrationProcessContext(processId);
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(migrationProcessContext.getTargetAgent());
        cpiIntegrationFlowClient.deployIFlowViaPublicApi(targetRequestContext, iflowMigrationResult.getIflowMigrationData().getIflowTechnicalName());
        migrationProcessContext.logProgress(format("IFlow %s is triggered for deployment", iflowMigrationResult.getIflowMigrationData().getIflowDisplayedName()));

    }

    /**
     * Writes the Partner Directory entries of a PIPELINE_ALL migration and returns at once for
     * every other profile. Entries for the chosen XSLT mode are uploaded and the entries the other
     * modes would use are deleted for the listed receivers.
     */
    public void uploadPartnerDirectoryObjects(@Header("processId") String processId, @Header("organizationId") String organizationId) {
        log.debug("#uploadPartnerDirectoryObjects: processId: {}, organizationId: {}", processId, organizationId);
        MigrationProcessContext migrationProcessContext = migrationProcessManager.getMigrationProcessContext(processId);
        migrationProcessContext.setStage(MigrationProcessStage.UPLOAD_PARTNER_DIRECTORY_OBJECTS);
        MigrationCheckRequest migrationCheckRequest = migrationProcessContext.getMigrationCheckRequest();
        if (!ProfileType.PIPELINE_ALL.equals(migrationCheckRequest.getMigrationOptions().getProfileType())) {
            return;
        }

        // The partner id is queued for synchronization under PD_PARTNER; the list for that type is
        // created on first use.
        migrationProcessContext.getTypeToPartnerDirectoryObjectsForSynchronization()
            .computeIfAbsent(TrackedObjectType.PD_PARTNER, k -> new ArrayList<>())
            .add(migrationCheckRequest.getMigrationOptions().getPartnerId());

        List<ReceiverSettings> receiverSettingsList = migrationCheckRequest.getReceiverSettingsList();
        // The integrated configuration is reloaded from the PI object id stored on the context
        // because the XSLT uploads need it.
        IntegratedConfiguration750 integratedConfiguration = migrationUtilsService.getIntegratedConfiguration(migrationProcessContext.getPiIntegrationObjectId(), organizationId);

        partnerDirectoryService.createAlternativePartner(migrationProcessContext);

        switch (migrationCheckRequest.getMigrationOptions().getXsltMode()) {
            // Each included receiver gets a receiver string parameter, and each of its included
            // interfaces an interface string parameter with the IFlow URL. Excluded receivers lose
            // their interface string parameter, excluded interfaces are just skipped, and the
            // binary entries of the XSLT modes are removed for all receivers.
            case P2P:
                for (ReceiverSettings receiverSettings : receiverSettingsList) {
                    if (receiverSettings.isExcluded()) {
                        partnerDirectoryService.deleteInterfaceDeterminationStringParameterIfExists(
                            migrationProcessContext, receiverSettings.getServiceName(), PartnerDirectoryService.ParameterDeletionReason.EXCLUDED_RECEIVER);
                        continue;
                    }
                    partnerDirectoryService.uploadReceiverDeterminationStringParameter(migrationProcessContext, receiverSettings.getServiceName());
                    for (InterfaceSettings interfaceSettings : receiverSettings.getInterfaceSettingsList()) {
                        if (interfaceSettings.isExcluded()) {
                            continue;
                        }
                        partnerDirectoryService.uploadInterfaceDeterminationStringParameter(migrationProcessContext, receiverSettings.getServiceName(), interfaceSettings.getIflowMigrationData().getUrl());
                    }
                }
                partnerDirectoryService.deleteReceiverDeterminationBinaryParameterIfExists(migrationProcessContext);
                for (ReceiverSettings receiverSettings : receiverSettingsList) {
                    partnerDirectoryService.deleteInterfaceDeterminationBinaryParameterIfExists(
                        migrationProcessContext, receiverSettings.getServiceName(), PartnerDirectoryService.ParameterDeletionReason.DIFFERENT_XSLT_MODE);
                }
                break;
            // One receiver determination XSLT covers all receivers (flag true); the receiver
            // string parameter and the interface string and binary entries of every receiver are
            // removed.
            case SINGLE_XSLT:
                partnerDirectoryService.uploadReceiverDeterminationXslt(migrationProcessContext, receiverSettingsList, integratedConfiguration, true);
                partnerDirectoryService.deleteReceiverDeterminationStringParameterIfExists(migrationProcessContext);
                for (ReceiverSettings receiverSettings : receiverSettingsList) {
                    partnerDirectoryService.deleteInterfaceDeterminationBinaryParameterIfExists(
                        migrationProcessContext, receiverSettings.getServiceName(), PartnerDirectoryService.ParameterDeletionReason.DIFFERENT_XSLT_MODE);
                    partnerDirectoryService.deleteInterfaceDeterminationStringParameterIfExists(
                        migrationProcessContext, receiverSettings.getServiceName(), PartnerDirectoryService.ParameterDeletionReason.DIFFERENT_XSLT_MODE);
                }
                break;
            // A receiver determination XSLT (flag false) plus one interface determination XSLT per
            // included receiver; excluded receivers lose their interface XSLT, and all string
            // parameters are removed.
            case MULTIPLE_XSLTS:
                partnerDirectoryService.uploadReceiverDeterminationXslt(migrationProcessContext, receiverSettingsList, integratedConfiguration, false);
                for (ReceiverSettings receiverSettings : receiverSettingsList) {
                    if (receiverSettings.isExcluded()) {
                        partnerDirectoryService.deleteInterfaceDeterminationBinaryParameterIfExists(
                            migrationProcessContext, receiverSettings.getServiceName(), PartnerDirectoryService.ParameterDeletionReason.EXCLUDED_RECEIVER);
                        continue;
                    }
                    partnerDirectoryService.uploadInterfaceDeterminationXslt(migrationProcessContext, receiverSettings.getServiceName(), receiverSettings.getInterfaceSettingsList(), integratedConfiguration);
                }
                partnerDirectoryService.deleteReceiverDeterminationStringParameterIfExists(migrationProcessContext);
                for (ReceiverSettings receiverSettings : receiverSettingsList) {
                    partnerDirectoryService.deleteInterfaceDeterminationStringParameterIfExists(
                        migrationProcessContext, receiverSettings.getServiceName(), PartnerDirectoryService.ParameterDeletionReason.DIFFERENT_XSLT_MODE);
                }
                break;
        }

        // Inbound conversion IFlows publish their URL as an endpoint; excluded ones publish
        // nothing.
        for (IFlowMigrationData iflowMigrationData : migrationCheckRequest.getInboundIflowMigrationDataList()) {
            if (ProfileType.PIPELINE_INBOUND_CONVERSION.equals(iflowMigrationData.getMigrationOptions().getProfileType())
                && !iflowMigrationData.isExcluded()
            ) {
                partnerDirectoryService.uploadInboundConversionEndpoint(migrationProcessContext, iflowMigrationData.getUrl());
            }
        }
    }

    /**
     * Fills only missing options: the sender name is built from the sender party and component of
     * the configuration id, the sender interface is cut by getFirstPartOfString, and the partner
     * id falls back to the technical name prefix, which may itself be null.
     */
    private void initPipelineAllParameters(IntegratedConfiguration750 integratedConfiguration,
                                           MigrationOptions migrationOptions,
                                           String iflowTechnicalNamePrefix) {
        if (migrationOptions.getSenderName() == null) {
            MessageHeaderID integratedConfigurationID = integratedConfiguration.getIntegratedConfigurationID();
            migrationOptions.setSenderName(MigrationUtils.buildSenderName(integratedConfigurationID.getSenderPartyID(), integratedConfigurationID.getSenderComponentID()));
        }
        if (migrationOptions.getSenderInterface() == null) {
            String senderInterface = integratedConfiguration.getIntegratedConfigurationID().getInterfaceName();
            senderInterface = MigrationUtils.getFirstPartOfString(senderInterface);
            migrationOptions.setSenderInterface(senderInterface);
        }
        if (migrationOptions.getPartnerId() == null) {
            migrationOptions.setPartnerId(iflowTechnicalNamePrefix);
        }
    }

    /**
     * A mode chosen by the user is kept; otherwise P2P is chosen only when exactly one interface
     * is included and neither it nor its receiver has a condition, and SINGLE_XSLT in every other
     * case.
     */
    private void initXsltMode(MigrationCheckRequest migrationCheckRequest) {
        MigrationOptions migrationOptions = migrationCheckRequest.getMigrationOptions();
        if (migrationOptions.getXsltMode() == null) {
            if (hasOnlyOneReceiverSettingsAndOneInterfaceSettingsAndTheyDontHaveConditions(migrationCheckRequest)) {
                migrationOptions.setXsltMode(XsltMode.P2P);
            } else {
                migrationOptions.setXsltMode(XsltMode.SINGLE_XSLT);
            }
        }
    }

    /**
     * Read as (PIPELINE_ALL and SINGLE_XSLT) or PIPELINE_INBOUND, since && binds tighter than ||
     * and both tighter than ?:. So PIPELINE_ALL with SINGLE_XSLT, or PIPELINE_INBOUND, gets
     * 'PIPX01', while PIPELINE_ALL with P2P or MULTIPLE_XSLTS gets 'PIPQ01'; the XSLT mode must be
     * set before this runs.
     */
    private void initInboundProcessingQueueName(MigrationCheckRequest migrationCheckRequest) {
        MigrationOptions migrationOptions = migrationCheckRequest.getMigrationOptions();
        if (migrationOptions.getInboundProcessingQueueName() == null) {
            migrationOptions.setInboundProcessingQueueName(
                ProfileType.PIPELINE_ALL.equals(migrationOptions.getProfileType()) && migrationOptions.getXsltMode() == XsltMode.SINGLE_XSLT
                    || ProfileType.PIPELINE_INBOUND.equals(migrationOptions.getProfileType())
                    ? "PIPX01" : "PIPQ01"
            );
        }
    }

    /**
     * Counts included interfaces and returns false at the first condition on an included receiver
     * or interface. Example: R1 with I1 and an excluded I2, plus an excluded R2 that has a
     * condition, gives a count of 1 and true; two included interfaces give 2 and false.
     */
    private boolean hasOnlyOneReceiverSettingsAndOneInterfaceSettingsAndTheyDontHaveConditions(MigrationCheckRequest migrationCheckRequest) {
        int notExcludedInterfaceSettingsWithoutCondition = 0;
        for (ReceiverSettings receiverSettings : migrationCheckRequest.getReceiverSettingsList()) {
            if (receiverSettings.isExcluded()) {
                continue;
            }
            if (StringUtils.isNotEmpty(receiverSettings.getConditionAsString())) {
                return false;
            }
            for (InterfaceSettings interfaceSettings : receiverSettings.getInterfaceSettingsList()) {
                if (interfaceSettings.isExcluded()) {
                    continue;
                }
                if (StringUtils.isNotEmpty(interfaceSettings.getCondition())) {
                    return false;
                }
                notExcludedInterfaceSettingsWithoutCondition++;
            }
        }
        return notExcludedInterfaceSettingsWithoutCondition == 1;
    }

    /**
     * Converts one IFlow of the check and appends its result. It collects the operations and
     * operation mappings of the included interfaces, builds the conversion input, runs the
     * conversion and saves the inputs into a new archive. On failure it logs an ERROR, still
     * writes an archive from the inputs gathered so far, appends a result that carries only that
     * archive name and rethrows.
     */
    private void convertIcoToSingleCpiIflow(List<MigrationResult.IFlowMigrationResult> iFlowMigrationResults,
                                            MigrationCheckProcessContext migrationCheckProcessContext,
                                            IFlowMigrationData iflowMigrationData,
                                            ProfileType migrationCheckRequestProfileType,
                                            IntegrationObject integrationObject,
                                            List<TrackedObject> icoOrInterfaceDeterminationTrackedObjects,
                                            Map<CommunicationChannelID,
                                                ChannelData> channelsMap,
                                            IntegratedConfiguration750 integratedConfiguration,
                                            Agent sourceAgent,
                                            Agent targetAgent,
                                            SharedArtifactRegistry sharedArtifactRegistry,
                                            MigrationLogData migrationLogData,
                                            Map<String, LinkedHashSet<String>> swcIdsMapping,
                                            String organizationId,
                                            boolean batchMode) throws Exception {
        MigrationOptions iflowMigrationDataMigrationOptions = iflowMigrationData.getMigrationOptions();
        ProfileType iflowMigrationDataProfileType = iflowMigrationDataMigrationOptions.getProfileType();
        MigrationCheckRequest migrationCheckRequest = migrationCheckProcessContext.getMigrationCheckRequest();

        // Templates chosen in the request override the organization's defaults per key; the map is
        // computed again for every IFlow.
        Map<XsltKey, XsltData> xsltDataMap = initXsltDataMap(migrationCheckRequest, migrationLogData, integratedConfiguration.getIntegratedConfigurationID().toString(), organizationId);

        List<ResourceConversionResult> resourceConversionResults = new ArrayList<>();
        Map<DesignObjectID, OperationEntity> operationEntityMap = new HashMap<>();
        Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap = new HashMap<>();
        List<ResourceConversionInputData> resourceConversionInputDataList = new ArrayList<>();
        Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap = new HashMap<>();
        Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingDataMap = new HashMap<>();
        MigrationConfigurationResponse migrationConfiguration = migrationConfigurationService.getMigrationConfiguration(organizationId);
        // Only module replacements whose CPI script lives on the target agent reach the
        // conversion.
        List<ModuleReplacement> moduleReplacements = getModuleReplacementsAndMakeProjectionToTargetAgent(targetAgent, migrationConfiguration);
        ConversionInputData conversionInputData = null;

        try {
            // Inbound processing and inbound conversion IFlows take no mappings, so for them the
            // operation and mapping maps stay empty and no resources are converted.
            if (!ProfileType.isPipelineInboundProcessingOrConversionProfile(iflowMigrationDataProfileType)) {
                Set<DesignObjectID> allMappings = new HashSet<>();
                Set<DesignObjectID> notExcludedMappings = new HashSet<>();

                fetchMappingsFromInterfaceProjectionConfigs(allMappings, notExcludedMappings, iflowMigrationData.getReceiverProjectionConfigs());
                addExtendedReceiverDeterminationRuleMappingsIntoCollections(allMappings, notExcludedMappings, integratedConfiguration, iflowMigrationDataProfileType);

                // Holds mappings used only by excluded interfaces: all {M1, M2} with included {M1}
                // gives {M2}; a mapping used by both an included and an excluded interface stays
                // included.
                Set<DesignObjectID> excludedMappings = SetUtils.difference(allMappings, notExcludedMappings);

                // For these profiles dynamic rule mappings were not added to the included set, so
                // only interface mappings count toward the limit of one.
                if (ProfileType.isB2bScenarioOrPipelineOutbound(iflowMigrationDataProfileType) && notExcludedMappings.size() > 1) {
                    throw new ApplicationException("Please include only one interface");
                }

                // The IFlow's receiver and interface exclusions are applied here, before the
                // children are processed.
                receiversAndInterfacesProjectionService.excludeReceiversAndInterfaces(
                    new CommonIntegratedConfiguration(integratedConfiguration),
                    iflowMigrationData.getReceiverProjectionConfigs()
                );

                // The maps are shared across all tracked objects, so a mapping found under several
                // interface determinations is converted once.
                for (TrackedObject icoOrInterfaceDeterminationTrackedObject : icoOrInterfaceDeterminationTrackedObjects) {
                    processIcoOrInterfaceDeterminationChildren(
                        migrationCheckProcessContext,
                        icoOrInterfaceDeterminationTrackedObject,
                        sourceAgent,
                        excludedMappings,
                        resourceConversionResults,
                        operationMappingEntityMap,
                        resourceConversionInputDataList,
                        operationEntityMap,
                        archiveProgramNameToCpiScriptResourceMap,
                        migrationLogData,
                        sharedArtifactRegistry
                    );
                }

                log.debug("resourceConversionResults size: {}", resourceConversionResults.size());
            }

            migrationCheckProcessContext.setStage(MigrationCheckProcessStage.CONVERT_FROM_PI_OBJECT.name());

            migrationLogsTaggingRulesService.addInformationAboutTaggingRuleTagsRelatedToIntegrationObjectAndItsChildren(
                migrationLogData,
                integrationObject,
                icoOrInterfaceDeterminationTrackedObjects
            );

            // Only adds a warning; conversion continues when the collection is not started.
            checkIfGarravanMigrationScriptCollectionIsDeployed(targetAgent, migrationCheckRequest, migrationLogData);

            // Keyed by message mapping name without extension; two results with the same name make
            // Collectors.toMap throw IllegalStateException.
            if (migrationCheckRequestProfileType == ProfileType.B2B_SCENARIO) {
                messageMappingNameToB2BMessageMappingDataMap.putAll(
                    resourceConversionResults.stream()
                        .filter(resourceConversionResult -> resourceConversionResult.getType() == ResourceType.MESSAGE_MAPPING)
                        .map(resourceConversionResult -> (MessageMappingConversionResult) resourceConversionResult)
                        .collect(Collectors.toMap(
                            MessageMappingConversionResult::getMessageMappingNameWithoutExtension,
                            MessageMappingConversionResult::getB2BMessageMappingData
                        ))
                );
            }

            // The same builder chain appears in the catch below, so both must change together;
            // buildIFlowParameters calls CPI for the package, so a failure there reaches the catch
            // with conversionInputData still null.
            conversionInputData = new ConversionInputData(
                integratedConfiguration,
                channelsMap,
                xsltDataMap,
                operationMappingEntityMap,
                operationEntityMap
            )
                .withMigrationLogData(migrationLogData)
                .withMigrationOptions(iflowMigrationDataMigrationOptions)
                .withIflowParameters(buildIFlowParameters(migrationCheckRequest, iflowMigrationData, batchMode))
                .withIcoParameters(
                    new ICOParameters(
                        integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getScenarioProcessingType(),
                        integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().isHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings()
                    )
                )
                .withModuleReplacements(moduleReplacements)
                .withArchiveProgramNameToCpiScriptResourceMap(archiveProgramNameToCpiScriptResourceMap)
                .withMessageMappingNameToB2BMessageMappingDataMap(messageMappingNameToB2BMessageMappingDataMap)
                .withSwcIdsMapping(swcIdsMapping)
                .withLocationId(migrationConfiguration.getLocationId())
                .withRuntimeProfile(migrationCheckRequest.getMigrationOptions().getRuntimeProfile());

            // Passes null as calculated XML; returns null for a PIPELINE_INBOUND_CONVERSION IFlow
            // without inbound conversion, which then gets neither an archive nor a result.
            MigrationResult.IFlowMigrationResult iFlowMigrationResult = convertAndGetMigrationResult(
                migrationCheckProcessContext,
                migrationCheckRequest,
                conversionInputData,
                resourceConversionResults,
                iflowMigrationData,
                iflowMigrationDataMigrationOptions,
                migrationCheckRequestProfileType,
                migrationLogData,
                null,
                sourceAgent.getId(),
                targetAgent,
                sharedArtifactRegistry,
                migrationConfiguration
            );

            if (iFlowMigrationResult != null) {
                List<CpiResource> processedCpiResources = sharedArtifactRegistry.getProcessedCpiResources();
                // Processed CPI resources are copied into the request before it is archived, so
                // the archive holds every resource handled up to this IFlow.
                migrationCheckRequest.setCpiResources(processedCpiResources);
                String inputDataArchiveName = conversionArchiveDataComponent.buildArchiveForIntegrationObject(
                    migrationCheckRequest,
                    iflowMigrationData.getIflowTechnicalName(),
                    resourceConversionInputDataList,
                    conversionInputData,
                    migrationCheckProcessContext.incCreatedArchivesCounter()
                );
                iFlowMigrationResult.setInputDataArchiveName(inputDataArchiveName);
                iFlowMigrationResults.add(iFlowMigrationResult);
            }
        } catch (Exception ex) {
            log.error("Can't convertAndGetMigrationResult: ", ex);

            // Still null when the failure came before the input was built; it is built here so the
            // archive holds the inputs, and an exception from this rebuild replaces the original
            // one.
            if (conversionInputData == null) {
                conversionInputData = new ConversionInputData(
                    integratedConfiguration,
                    channelsMap,
                    xsltDataMap,
                    operationMappingEntityMap,
                    operationEntityMap
                )
                    .withMigrationLogData(migrationLogData)
                    .withMigrationOptions(iflowMigrationDataMigrationOptions)
                    .withIflowParameters(buildIFlowParameters(migrationCheckRequest, iflowMigrationData, batchMode))
                    .withIcoParameters(
                        new ICOParameters(
                            integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getScenarioProcessingType(),
                            integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().isHasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings()
                        )
                    )
                    .withModuleReplacements(moduleReplacements)
                    .withArchiveProgramNameToCpiScriptResourceMap(archiveProgramNameToCpiScriptResourceMap)
                    .withMessageMappingNameToB2BMessageMappingDataMap(messageMappingNameToB2BMessageMappingDataMap)
                    .withSwcIdsMapping(swcIdsMapping)
                    .withLocationId(migrationConfiguration.getLocationId())
                    .withRuntimeProfile(migrationCheckRequest.getMigrationOptions().getRuntimeProfile());
            }

            // The error goes to the log data under the integrated configuration id, so the preview
            // shows which object failed.
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.ERROR,
                MigrationLogStage.INTEGRATION_OBJECT_CONVERSION,
                ExceptionUtils.getMessage(ex),
                integratedConfiguration.getIntegratedConfigurationID().toString()
            );

            List<CpiResource> processedCpiResources = sharedArtifactRegistry.getProcessedCpiResources();
            migrationCheckRequest.setCpiResources(processedCpiResources);
            String inputDataArchiveName = conversionArchiveDataComponent.buildArchiveForIntegrationObject(
                migrationCheckRequest,
                iflowMigrationData.getIflowTechnicalName(),
                resourceConversionInputDataList,
                conversionInputData,
                migrationCheckProcessContext.incCreatedArchivesCounter()
            );

            // Carries only the archive name; checkAndPrepareDataForMigration reads it when
            // building the preview after the rethrow.
            MigrationResult.IFlowMigrationResult iFlowMigrationResult = new MigrationResult.IFlowMigrationResult(inputDataArchiveName);
            iFlowMigrationResults.add(iFlowMigrationResult);
            throw ex;
        }
    }

    /**
     * True when a channel of the configuration has message protocol 'FileCSV'. The sender channel
     * is tested unless the profile is PIPELINE_INBOUND or PIPELINE_OUTBOUND; receiver channels are
     * tested unless the profile is an inbound processing or conversion profile.
     */
    private boolean hasChannelsWithCsvConversion(Map<CommunicationChannelID, ChannelData> channelsMap,
                                                 IntegratedConfiguration750 integratedConfiguration,
                                                 ProfileType profileType) {
        if (!asList(ProfileType.PIPELINE_INBOUND, ProfileType.PIPELINE_OUTBOUND).contains(profileType)) {
            InboundProcessing inboundProcessing = integratedConfiguration.getInboundProcessing();
            if (inboundProcessing != null) {
                ChannelData channelData = channelsMap.get(inboundProcessing.getCommunicationChannel());
                if (isFileCsvMessageProtocol(channelData)) {
                    return true;
                }
            }
        }

        if (!ProfileType.isPipelineInboundProcessingOrConversionProfile(profileType)) {
            for (OutboundProcessing outboundProcessing : integratedConfiguration.getOutboundProcessing()) {
                ChannelData channelData = channelsMap.get(outboundProcessing.getCommunicationChannel());
                if (isFileCsvMessageProtocol(channelData)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A channel missing from the map counts as not CSV.
     */
    private boolean isFileCsvMessageProtocol(ChannelData channelData) {
        return channelData != null
            && "FileCSV".equals(channelData.getCommunicationChannel().getMessageProtocol());
    }

    /**
     * Shared by check and build: turns the conversion input into a graph, the graph into BPMN XML,
     * and the XML with its resources into a bundled model packed into the template archive. The
     * context is typed as the abstract base so both phases can pass theirs; only logProgress is
     * called on it.
     */
    private MigrationResult.IFlowMigrationResult convertAndGetMigrationResult(MigrationProcessAbstractContext migrationProcessAbstractContext,
                                                                              MigrationCheckRequest migrationCheckRequest,
                                                                              ConversionInputData conversionInputData,
                                                                              List<ResourceConversionResult> resourceConversionResults,
                                                                              IFlowMigrationData iflowMigrationData,
                                                                              MigrationOptions iflowMigrationDataMigrationOptions,
                                                                              ProfileType migrationCheckRequestProfileType,
                                                                              MigrationLogData migrationLogData,
                                                                              String calculatedXml,
                                                                              String sourcePiAgentId,
                                                                              Agent targetCpiAgent,
                                                                              SharedArtifactRegistry sharedArtifactRegistry,
                                                                              MigrationConfigurationResponse migrationConfiguration) throws IOException {
        FileContentConverterGenerator fileContentConverterGenerator = new FileContentConverterGenerator();
        FileContentConverterData fileContentConverterData = null;

        // Converter data is produced only in GARRAVAN_CONVERTER mode. Otherwise it stays null and no
        // converter jar is loaded.
        if (migrationCheckRequest.getMigrationOptions().getFileContentConversionMode() == FileContentConversionMode.GARRAVAN_CONVERTER) {
            fileContentConverterData = fileContentConverterGenerator.getFileContentConverterData(
                conversionInputData,
                iflowMigrationDataMigrationOptions.getProfileType(),
                sharedArtifactRegistry
            );
        }

        ConversionProcessor conversionProcessor;
        // Inbound processing and conversion profiles use a dedicated processor; all others use the
        // default one.
        if (ProfileType.isPipelineInboundProcessingOrConversionProfile(conversionInputData.getMigrationOptions().getProfileType())) {
            conversionProcessor = ConversionProcessor.buildForPipelineInboundProfile();
        } else {
            conversionProcessor = ConversionProcessor.build();
        }

        MainProcessConversionResult conversionResult = conversionProcessor.convert(conversionInputData);

        // A PIPELINE_INBOUND_CONVERSION IFlow inside PIPELINE_ALL is removed from the request's
        // inbound list when the conversion found nothing to convert, and null is returned instead
        // of a result.
        if (ProfileType.PIPELINE_INBOUND_CONVERSION.equals(conversionInputData.getMigrationOptions().getProfileType())
            && ProfileType.PIPELINE_ALL.equals(migrationCheckRequestProfileType)
            && !conversionResult.isHasInboundConversion()
        ) {
            migrationCheckRequest.getInboundIflowMigrationDataList().remove(iflowMigrationData);
            return null;
        }

        // The IFlow options and the XSLT map of the conversion input drive the BPMN generation;
        // its messages go into the same log data.
        GraphToBpmnConverter graphToBpmnConverter = new GraphToBpmnConverter(iflowMigrationDataMigrationOptions, conversionInputData.getXsltMap())
            .withMigrationLogData(migrationLogData);
        GraphToBpmnConversionResult graphToBpmnConversionResult = graphToBpmnConverter.convert(
            conversionResult,
            calculatedXml
        );

        String bpmnXml = graphToBpmnConversionResult.getBpmnXmlCpiIflow();
        log.trace("bpmnXml = {}", bpmnXml);
        log.debug("piReceiverInfoToIFlowElementId = {}", graphToBpmnConversionResult.getPiReceiverInfoToIFlowElementId());

        // Runs after the BPMN conversion and before packing, so a jar set on the converter data is
        // available to buildBundledModel.
        loadContentConverterJarIfNecessary(fileContentConverterData, conversionInputData, sharedArtifactRegistry, migrationLogData);

        ParameterValueReplacementTable parameterValueReplacementTable = migrationConfiguration.getParameterValueReplacementTable();
        // Changes the external properties in place; that same map is packed into the bundled model
        // below.
        applyParameterValueReplacementRules(
            conversionResult.getIflowExternalProperties(), parameterValueReplacementTable, sourcePiAgentId, targetCpiAgent.getId()
        );

        checkIfMessageTransformationsScriptCollectionIsDeployedIfNecessary(
            conversionResult,
            targetCpiAgent,
            conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().toString(),
            migrationLogData
        );

        byte[] templateBytes;
        // The template is read into bytes for every IFlow; try-with-resources closes the stream
        // even when reading fails.
        try (InputStream templateInputStream = templateIFlowArchive.getInputStream()) {
            templateBytes = IOUtils.toByteArray(templateInputStream);
        }
        // Packs the BPMN XML, external properties, converted resources, optional converter data
        // and linked script collection names into the template; the last argument is an empty list
        // in both phases.
        byte[] bundledModel = BundledModelUtils.buildBundledModel(
            templateBytes,
            bpmnXml.getBytes(StandardCharsets.UTF_8),
            iflowMigrationData.getIflowTechnicalName(),
            iflowMigrationData.getIflowDisplayedName(),
            iflowMigrationDataMigrationOptions,
            conversionResult.getIflowExternalProperties(),
            resourceConversionResults,
            fileContentConverterData,
            conversionResult.getLinkedScriptCollectionNames(),
            Collections.emptyList()
        );

        migrationProcessAbstractContext.logProgress(format("PI Integration Object is converted to CPI IFlow '%s'",
            iflowMigrationData.getIflowTechnicalName()));

        return new MigrationResult.IFlowMigrationResult(
            iflowMigrationData,
            graphToBpmnConversionResult,
            bundledModel,
            conversionResult.getChannelsMapping()
        );
    }

    /**
     * Acts only when converter data exists and lists Groovy scripts. A jar matching the
     * converter's name as a shared ARCHIVE artifact is reused; otherwise the jar is loaded with
     * the log data and configuration id.
     */
    private void loadContentConverterJarIfNecessary(FileContentConverterData fileContentConverterData,
                                                    ConversionInputData conversionInputData,
                                                    SharedArtifactRegistry sharedArtifactRegistry,
                                                    MigrationLogData migrationLogData) {
        if (fileContentConverterData != null && !CollectionUtils.isEmpty(fileContentConverterData.getGroovyScriptDataList())) {
            byte[] sharedJar = sharedArtifactRegistry.matchWithSharedArtifact(
                fileContentConverterData.getContentConverterJarName(),
                TrackedObjectType.ARCHIVE
            );
            if (sharedJar != null) {
                fileContentConverterData.setContentConverterJar(sharedJar);
                return;
            }
            byte[] contentConverterJar = contentConverterLoader.loadContentConverterJar(
                migrationLogData,
                conversionInputData.getIntegratedConfiguration().getIntegratedConfigurationID().toString()
            );
            fileContentConverterData.setContentConverterJar(contentConverterJar);
        }
    }

    /**
     * The sender channel is always added; receiver channels are added unless the object is a
     * sender agreement.
     */
    private Map<CommunicationChannelID, ChannelData> buildChannelMap(IntegrationObject integrationObject) {
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        Map<CommunicationChannelID, ChannelData> channelsMap = new HashMap<>();

        migrationUtilsService.addSenderChannelToChannelsMap(channelsMap, proIntegrationObjectData);

        if (integrationObject.getObjectType().equals(IntegrationObjectType.SENDER_AGREEMENT)) {
            return channelsMap;
        }

        migrationUtilsService.addReceiverChannelsToChannelsMap(channelsMap, proIntegrationObjectData);
        return channelsMap;
    }

    /**
     * Returns the defaults alone when the request selects no templates. Example: defaults for keys
     * A and B, with the request choosing template T for B, give A its default and B template T; a
     * request key whose template is not found keeps the default.
     */
    private Map<XsltKey, XsltData> initXsltDataMap(MigrationCheckRequest migrationCheckRequest,
                                                   MigrationLogData migrationLogData,
                                                   String integrationObjectName,
                                                   String organizationId) {
        Map<XsltKey, XsltData> xsltKeyXsltDataMapWithDefaultValues = initXsltDataMapWithDefaultValues(organizationId);
        if (CollectionUtils.isEmpty(migrationCheckRequest.getXsltKeysWithFilePath())) {
            return xsltKeyXsltDataMapWithDefaultValues;
        }

        Map<XsltKey, XsltData> xsltDataMap = initXsltDataMap(migrationCheckRequest.getXsltKeysWithFilePath(), migrationLogData, integrationObjectName, organizationId);
        // Default templates only fill keys without an explicitly selected template
        xsltKeyXsltDataMapWithDefaultValues.forEach(xsltDataMap::putIfAbsent);
        return xsltDataMap;
    }

    /**
     * The key is direction, adapter type and retry flag; when two default templates share a key,
     * the later one in the DAO's order wins.
     */
    private Map<XsltKey, XsltData> initXsltDataMapWithDefaultValues(String organizationId) {
        List<MigrationTemplate> migrationTemplates = migrationTemplateDao.selectMigrationTemplates(organizationId).stream()
            .filter(MigrationTemplate::isDefaultTemplate)
            .collect(Collectors.toList());

        Map<XsltKey, XsltData> xsltDataMap = new HashMap<>();
        for (MigrationTemplate migrationTemplate : migrationTemplates) {
            XsltData xsltData = XsltData.of(migrationTemplate.getId(), migrationTemplate.getName(), migrationTemplate.getXsltPayload());
            xsltDataMap.put(
                XsltKey.of(
                    migrationTemplate.getDirection(),
                    migrationTemplate.getAdapterType(),
                    migrationTemplate.isOnlyForRetry()
                ),
                xsltData
            );
        }
        return xsltDataMap;
    }

    /**
     * Entries without a template id are skipped, and an unknown id only logs a warning, so the
     * result may hold fewer keys than the request.
     */
    private Map<XsltKey, XsltData> initXsltDataMap(List<MigrationCheckRequest.XsltKeyWithFilePath> xsltKeysWithFilePath,
                                                   MigrationLogData migrationLogData,
                                                   String integrationObjectName,
                                                   String organizationId) {
        Map<XsltKey, XsltData> xsltDataMap = new HashMap<>();
        for (MigrationCheckRequest.XsltKeyWithFilePath xsltKeyWithFilePath : xsltKeysWithFilePath) {
            if (StringUtils.isEmpty(xsltKeyWithFilePath.getMigrationTemplateId())) {
                continue;
            }

            MigrationTemplate migrationTemplate = migrationTemplateDao.selectByIdAndOrganizationId(
                xsltKeyWithFilePath.getMigrationTemplateId(), organizationId
            );
            if (migrationTemplate == null) {
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.CHANNEL_MAPPING_PROCESSING,
                    format("Channel mapping template with id %s is not found", xsltKeyWithFilePath.getMigrationTemplateId()),
                    integrationObjectName
                );
                continue;
            }

            // A template without cloud connector support switches the flag off on the request
            // entry itself, and that value is copied into the XsltData.
            if (migrationTemplate.getCloudConnectorAvailability() == CloudConnectorAvailability.NOT_AVAILABLE) {
                xsltKeyWithFilePath.setUseCloudConnector(false);
            }

            xsltDataMap.put(
                xsltKeyWithFilePath.getXsltKey(),
                XsltData.of(
                    migrationTemplate.getId(),
                    migrationTemplate.getName(),
                    migrationTemplate.getXsltPayload(),
                    xsltKeyWithFilePath.getUseCloudConnector()
                )
            );
        }
        return xsltDataMap;
    }

    /**
     * Loads the child objects of one ICO or interface determination, converts its operation
     * mappings and records its operations into the caller's maps, which persist across calls.
     */
    private void processIcoOrInterfaceDeterminationChildren(MigrationCheckProcessContext migrationCheckProcessContext,
                                                            TrackedObject icoOrInterfaceDeterminationTrackedObject,
                                                            Agent sourceAgent,
                                                            Set<DesignObjectID> excludedMappings,
                                                            List<ResourceConversionResult> resourceConversionResults,
                                                            Map<DesignObjectID,
                                                                OperationMappingEntity> operationMappingEntityMap,
                                                            List<ResourceConversionInputData> resourceConversionInputDataList,
                                                            Map<DesignObjectID, OperationEntity> operationEntityMap,
                                                            Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
                                                            MigrationLogData migrationLogData,
                                                            SharedArtifactRegistry sharedArtifactRegistry) {
        List<TrackedObject> trackedObjects = trackedObjectSearchService.getAllChildObjects(
            icoOrInterfaceDeterminationTrackedObject.getId(),
            new HashSet<>(),
            icoOrInterfaceDeterminationTrackedObject.getOrganizationId(),
            false,
            Collections.singletonList(TrackedObjectType.DATA_TYPE),
            false
        );
        // The child list is attached to the tracked object, which the caller later passes to the
        // tagging-rules service.
        icoOrInterfaceDeterminationTrackedObject.setChildObjects(trackedObjects);
        // Fresh for each parent, unlike the maps passed in, which are shared across parents.
        Set<String> processedResourceTrackedObjectIds = new HashSet<>();
        for (TrackedObject trackedObject : trackedObjects) {
            switch (trackedObject.getObjectType()) {
                case OPERATION_MAPPING:
                    DesignObjectID designObjectID = MigrationUtils.buildDesignObjectId(trackedObject);
                    // A mapping already in the map or excluded is skipped, so each mapping is
                    // converted at most once per IFlow.
                    if (operationMappingEntityMap.containsKey(designObjectID) || excludedMappings.contains(designObjectID)) {
                        break;
                    }

                    OperationMappingEntity operationMappingEntity = operationMappingMigrationService.processOperationMapping(
                        migrationCheckProcessContext,
                        sourceAgent,
                        resourceConversionResults,
                        resourceConversionInputDataList,
                        migrationLogData,
                        sharedArtifactRegistry,
                        trackedObject,
                        processedResourceTrackedObjectIds,
                        archiveProgramNameToCpiScriptResourceMap,
                        false
                    );

                    operationMappingEntityMap.put(designObjectID, operationMappingEntity);
                    break;
                case OPERATION:
                    // Operations are recorded with their request message name and synchronous
                    // flag; a repeated id overwrites the earlier entry.
                    designObjectID = MigrationUtils.buildDesignObjectId(trackedObject);
                    operationEntityMap.put(
                        designObjectID,
                        OperationEntity.of(
                            designObjectID,
                            trackedObject.getDeserializedAdditionalData().getRequestMessageName(),
                            trackedObject.getDeserializedAdditionalData().getSynchronousOperation()
                        )
                    );
                    break;
            }
        }
    }

    /**
     * Only for B2B scenario or pipeline outbound, and only on the initial check or while nothing
     * is excluded yet, so a later selection by the user is kept. With more than one included
     * interface all but the first interface of the first receiver are excluded: R1 (I1, I2) and R2
     * (I3) leave only R1 with I1.
     */
    private void includeOnlyOneInterfaceForB2BScenarioOrPipelineOutbound(MigrationCheckRequest migrationCheckRequest,
                                                                         List<ReceiverSettings> receiverSettingsList) {
        if (ProfileType.isB2bScenarioOrPipelineOutbound(migrationCheckRequest.getMigrationOptions().getProfileType())
            && CollectionUtils.isNotEmpty(receiverSettingsList)
            && (migrationCheckRequest.isInitialCheck() || areAllInterfacesIncluded(receiverSettingsList))
        ) {
            long notExcludedInterfacesCount = receiverSettingsList.stream()
                .flatMap(receiverSettings -> receiverSettings.getInterfaceSettingsList().stream())
                .filter(interfaceSettings -> !interfaceSettings.isExcluded())
                .count();
            if (notExcludedInterfacesCount > 1) {
                for (int i = 0; i < receiverSettingsList.size(); i++) {
                    ReceiverSettings receiverSettings = receiverSettingsList.get(i);
                    receiverSettings.setExcluded(i != 0);
                    for (int j = 0; j < receiverSettings.getInterfaceSettingsList().size(); j++) {
                        InterfaceSettings interfaceSettings = receiverSettings.getInterfaceSettingsList().get(j);
                        interfaceSettings.setExcluded(receiverSettings.isExcluded() || j != 0);
                    }
                }
            }
        }
    }

    /**
     * True when no interface of any receiver is excluded; the receivers' own flags are not looked
     * at.
     */
    private boolean areAllInterfacesIncluded(List<ReceiverSettings> receiverSettingsList) {
        long excludedInterfacesCount = receiverSettingsList.stream()
            .flatMap(receiverSettings -> receiverSettings.getInterfaceSettingsList().stream())
            .filter(InterfaceSettings::isExcluded)
            .count();

        return excludedInterfacesCount == 0;
    }

    /**
     * Interface configs without a mapping are skipped; the others go into allMappings, and into
     * notExcludedMappings when the interface is included.
     */
    private void fetchMappingsFromInterfaceProjectionConfigs(Set<DesignObjectID> allMappings,
                                                             Set<DesignObjectID> notExcludedMappings,
                                                             List<ReceiverProjectionConfig> receiverProjectionConfigs) {
        for (ReceiverProjectionConfig receiverProjectionConfig : receiverProjectionConfigs) {
            for (InterfaceProjectionConfig interfaceProjectionConfig : receiverProjectionConfig.getInterfaceProjectionConfigs()) {
                if (StringUtils.isEmpty(interfaceProjectionConfig.getMapping())) {
                    continue;
                }
                DesignObjectID mapping = MigrationUtils.buildDesignObjectId(interfaceProjectionConfig.getMapping());
                allMappings.add(mapping);
                if (!interfaceProjectionConfig.isExcluded()) {
                    notExcludedMappings.add(mapping);
                }
            }
        }
    }

    /**
     * Adds the mappings of dynamic receiver rules to the same sets; rules without a mapping are
     * ignored.
     */
    private void addExtendedReceiverDeterminationRuleMappingsIntoCollections(Set<DesignObjectID> allMappings,
                                                                             Set<DesignObjectID> notExcludedMappings,
                                                                             IntegratedConfiguration750 integratedConfiguration,
                                                                             ProfileType iflowMigrationDataProfileType) {
        if (integratedConfiguration.getReceivers() != null
            && CollectionUtils.isNotEmpty(integratedConfiguration.getReceivers().getDynamicReceiverRule())
        ) {
            for (ReceiverDeterminationMapping dynamicReceiverRule : integratedConfiguration.getReceivers().getDynamicReceiverRule()) {
                if (dynamicReceiverRule.getMapping() != null) {
                    allMappings.add(dynamicReceiverRule.getMapping());
                    if (!ProfileType.isB2bScenarioOrPipelineOutbound(iflowMigrationDataProfileType)) {
                        // Extended receiver determination mappings stay included unless the profile allows only one interface
                        notExcludedMappings.add(dynamicReceiverRule.getMapping());
                    }
                }
            }
        }
    }

    /**
     * Reloads the target agent and queries CPI for the package by technical name on every call to
     * get its displayed name.
     */
    private IFlowParameters buildIFlowParameters(MigrationCheckRequest migrationCheckRequest,
                                                 IFlowMigrationData iflowMigrationData,
                                                 boolean batchMode) {
        Agent targetAgent = agentDao.getById(migrationCheckRequest.getCpiAgentId(), batchMode);
        IntegrationPackage integrationPackage = integrationPackageClient.getIntegrationPackageByTechnicalName(
            requestContextCreationService.createRequestContext(targetAgent),
            migrationCheckRequest.getPackageName()
        );

        return new IFlowParameters(
            iflowMigrationData.getIflowTechnicalName(),
            iflowMigrationData.getIflowDisplayedName(),
            iflowMigrationData.getUrl(),
            migrationCheckRequest.getPackageName(),
            integrationPackage.getDisplayedName(),
            iflowMigrationData.getMigrationOptions().getProfileType()
        );
    }

    /**
     * Rewrites parameter values in place using rows that hold values per agent id. Example: a row
     * with 'host-a' for the source agent and 'host-b' for the target agent turns 'host-a/in' into
     * 'host-b/in'; with no table or no rows nothing changes.
     */
    public void applyParameterValueReplacementRules(Map<String, String> iflowExternalParameters,
                                                    ParameterValueReplacementTable parameterValueReplacementTable,
                                                    String sourcePiAgentId,
                                                    String targetCpiAgentId) {
        if (parameterValueReplacementTable == null || CollectionUtils.isEmpty(parameterValueReplacementTable.getRows())) {
            return;
        }
        for (Map.Entry<String, String> entry : iflowExternalParameters.entrySet()) {
            String iflowParameterValue = entry.getValue();
            // A row counts only with non-empty values for both agents; the first row whose source
            // value occurs in the parameter is applied, replacing every occurrence, and later rows
            // are not tried for that parameter.
            for (ParameterValueReplacementTable.Row row : parameterValueReplacementTable.getRows()) {
                ParameterValueReplacementTable.Cell sourceCell = row.get(sourcePiAgentId);
                ParameterValueReplacementTable.Cell targetCell = row.get(targetCpiAgentId);
                if (sourceCell == null || targetCell == null
                    || StringUtils.isEmpty(sourceCell.getValue())
                    || StringUtils.isEmpty(targetCell.getValue())) {
                    continue;
                }
                if (StringUtils.isNotEmpty(iflowParameterValue) && iflowParameterValue.contains(sourceCell.getValue())) {
                    iflowParameterValue = iflowParameterValue.replace(sourceCell.getValue(), targetCell.getValue());
                    entry.setValue(iflowParameterValue);
                    break;
                }
            }
        }
    }

    /**
     * Only for LOCAL_PROCESSES and B2B scenario profiles; a lookup error counts as not deployed
     * and is logged as a warning.
     */
    private void checkIfGarravanMigrationScriptCollectionIsDeployed(Agent targetAgent,
                                                                 MigrationCheckRequest migrationCheckRequest,
                                                                 MigrationLogData migrationLogData) {
        ProfileType profileType = migrationCheckRequest.getMigrationOptions().getProfileType();
        if (ProfileType.LOCAL_PROCESSES.equals(profileType) || ProfileType.B2B_SCENARIO.equals(profileType)) {
            boolean garravanMigrationScriptCollectionIsDeployed = false;
            try {
                IntegrationContent integrationContent = cpiRuntimeArtifactServiceFacade.getRuntimeArtifact(
                    MigrationScriptCollectionConfig.getMigrationScriptCollectionTechnicalName(),
                    requestContextCreationService.createRequestContext(targetAgent)
                );
                // Only the status 'STARTED' counts as deployed.
                garravanMigrationScriptCollectionIsDeployed = "STARTED".equals(integrationContent.getStatus());
            } catch (Exception ex) {
                log.warn(ExceptionUtils.getMessage(ex));
            }

            if (!garravanMigrationScriptCollectionIsDeployed) {
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.LOCAL_PROCESSES_CREATION,
                    "'%s' script collection is not deployed. It is required for error handling. Please deploy it.".formatted(MigrationScriptCollectionConfig.getMigrationScriptCollectionTechnicalName()),
                    "Exception Handler"
                );
            }
        }
    }

    private void checkIfMessageTransformationsScriptCollectionIsDeployedIfNecessary(MainProcessConversionResult conversionResult,
                                                                                    Agent targetAgent,
                                                                                    String integrationConfigurationId,
                                                                                    MigrationLogData migrationLogData) {
        // Checked only when the conversion linked the MessageTransformations utilities collection;
        // a lookup error or any status other than 'STARTED' leads to the warning.
        if (conversionResult.getLinkedScriptCollectionNames().contains("com.sap.integration.cloud.utilities.MessageTransformations.Utilities")) {
            boolean messageTransformationsScriptCollectionIsDeployed = false;
            try {
                IntegrationContent integrationContent = cpiRuntimeArtifactServiceFacade.getRuntimeArtifact(
                    "com.sap.integration.cloud.utilities.MessageTransformations.Utilities",
                    requestContextCreationService.createRequestContext(targetAgent)
                );
                messageTransformationsScriptCollectionIsDeployed = "STARTED".equals(integrationContent.getStatus());
            } catch (Exception ex) {
                log.warn(ExceptionUtils.getMessage(ex));
            }

            if (!messageTransformationsScriptCollectionIsDeployed) {
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.INTEGRATION_OBJECT_CONVERSION,
                    "'MessageTransformations Utilities' script collection is not deployed. It is required for Flat <-> XML conversion. Please install 'Message Transformation Utilities' package and deploy the script collection.",
                    integrationConfigurationId
                );

            }
        }
    }

    /**
     * Keeps only replacements whose CPI script belongs to the target agent; the rest are ignored
     * for this IFlow.
     */
    private List<ModuleReplacement> getModuleReplacementsAndMakeProjectionToTargetAgent(Agent targetAgent, MigrationConfigurationResponse migrationConfiguration) {
        return migrationConfiguration
            .getModuleReplacements()
            .stream()
            .filter(moduleReplacement -> targetAgent.getId().equals(moduleReplacement.getCpiScript().getAgentId()))
            .collect(Collectors.toList());
    }

    /**
     * Only warns when the target agent already has an alternative partner for this sender name and
     * interface; nothing is changed on the agent.
     */
    private void lookupAlternativePartnerAndAddWarningIfExists(String senderName,
                                                               String senderInterface,
                                                               Agent targetAgent,
                                                               MigrationLogData migrationLogData,
                                                               IntegratedConfiguration750 integratedConfiguration) {
        Optional<AlternativePartner> alternativePartnerOptional =
            partnerDirectoryService.retrieveAlternativePartner(senderName, senderInterface, targetAgent);
        alternativePartnerOptional.ifPresent(alternativePartner ->
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.WARNING,
                MigrationLogStage.INTEGRATION_OBJECT_CONVERSION,
                "An alternative partner with Sender Name '%s' and Sender Interface '%s' already exists (PID: %s). This is not an issue if you're using a Acme-migrated inbound IFlow. However, if you're using a generic inbound IFlow (for IDoc/XI), you must ensure the integration scenario is uniquely identified by Sender Name and Sender Interface.".formatted(
                    senderName, senderInterface, alternativePartner.getPid()
                ),
                integratedConfiguration.getIntegratedConfigurationID().toString()
            )
        );
    }

    /**
     * Fails with a message naming the profile when it is not among the profile ids the target
     * agent reports.
     */
    private void validateRuntimeProfileIsAvailable(MigrationCheckRequest migrationCheckRequest, String organizationId) {
        String runtimeProfile = migrationCheckRequest.getMigrationOptions().getRuntimeProfile();
        Set<String> availableProfiles = runtimeProfileAvailabilityFacade.getAvailableRuntimeProfileIds(migrationCheckRequest.getCpiAgentId(), organizationId);
        if (!availableProfiles.contains(runtimeProfile)) {
            throw new ApplicationException("Runtime Profile '%s' is no longer available on the agent. Please select another Runtime Profile and try again.".formatted(runtimeProfile));
        }
    }

    private void applyRuntimeProfileIfNecessary(MigrationProcessContext migrationProcessContext, RequestContext targetRequestContext, String iflowTechnicalName) {
        // Make sure the selected Runtime Profile is applied to the uploaded IFlow
        List<CpiExternalConfiguration> cpiExternalConfigurations = cpiIntegrationFlowExternalConfigurationsClient.getCpiExternalConfigurations(targetRequestContext, iflowTechnicalName);
        // Only the first configuration with key 'SAP_ProfileId' is used; without one the step logs
        // and changes nothing.
        CpiExternalConfiguration sapProfileIdConfiguration = cpiExternalConfigurations.stream()
            .filter(c -> "SAP_ProfileId".equals(c.parameterKey()))
            .findFirst()
            .orElse(null);
        if (sapProfileIdConfiguration == null) {
            migrationProcessContext.logProgress(format("SAP_ProfileId is not found for IFlow %s", iflowTechnicalName));
            return;
        }

        String runtimeProfile = migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getRuntimeProfile();
        // 'iflmap' stays 'iflmap', any other profile id gets the prefix, so 'p1' becomes
        // 'edge-p1'; when the value already matches, nothing is uploaded.
        String desiredSapProfileId = "iflmap".equals(runtimeProfile) ? "iflmap" : "edge-" + runtimeProfile;
        if (desiredSapProfileId.equals(sapProfileIdConfiguration.parameterValue())) {
            return;
        }
        // Only this one parameter is uploaded, keeping its key, data type and description and
        // changing just the value.
        cpiIntegrationFlowExternalConfigurationsClient.uploadCpiExternalConfiguration(
            targetRequestContext,
            iflowTechnicalName,
            List.of(new CpiExternalConfiguration(sapProfileIdConfiguration.parameterKey(), desiredSapProfileId, sapProfileIdConfiguration.dataType(), sapProfileIdConfiguration.description()))
        );
        migrationProcessContext.logProgress(format("SAP_ProfileId of IFlow '%s' is set to '%s'", iflowTechnicalName, desiredSapProfileId));
    }
}
