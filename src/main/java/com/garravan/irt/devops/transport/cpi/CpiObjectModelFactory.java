/*
 * Builds the CPI object models used in a transport. `create` reads the previous tracked object's
 * stored bytes from the blob store and wraps them in a model chosen by the source object's type.
 * It rewrites identifiers, names, URLs and reference-resource names when the object is renamed or
 * its landscape rules apply. `loadFromTargetSystem` fetches the counterpart that already exists on
 * the target through the CPI clients and facades, so both sides can be compared.
 * Reference-resource replacement info is built from first-level child objects of CPI external
 * resource types. Old and new technical names for these are derived per landscape item.
 */
package com.garravan.irt.devops.transport.cpi;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.PartnerDirectoryParametersServiceFacade;
import com.garravan.irt.common.facade.SecurityContentObjectsServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.BinaryParameterModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiFunctionLibrariesModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiImportedArchivesModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiMessageMappingModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.cpiobjectmodel.PackageModel;
import com.garravan.irt.common.model.cpiobjectmodel.ReferenceResourcesReplacementInfo;
import com.garravan.irt.common.model.cpiobjectmodel.ScriptCollectionModel;
import com.garravan.irt.common.model.cpiobjectmodel.SecurityContentObjectModel;
import com.garravan.irt.common.model.cpiobjectmodel.StringParameterModel;
import com.garravan.irt.common.model.cpiobjectmodel.ValueMappingModel;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;
import com.garravan.irt.common.model.devops.parametermappingrules.RuleType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils;
import com.garravan.irt.common.model.testcaserunning.TestCaseRunningMode;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.common.model.util.IFlowModelParser.IFlowModelReplacementParameters;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.PACKAGE;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getCpiExternalResourcesTypes;
import static com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils.identifyInboundConversionEndpointUsingName;
import static com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils.identifyInterfaceDeterminationObjectUsingName;
import static com.garravan.irt.common.model.util.IFlowModelParser.parseMessageFlowIdToUrlMap;
import static com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils.createNewTechnicalName;
import static com.garravan.irt.devops.transport.transportprocess.execution.cpi.AbstractCpiTransportService.CONTENT_TYPES_WITHOUT_COMPRESSION;

/**
 * Stateless Spring service. Lombok generates a constructor for the final collaborators and the
 * `log` field used when a partner directory payload is empty.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiObjectModelFactory {

    /**
     * Used only by `loadFromTargetSystem`, which downloads package archives by name.
     */
    private final IntegrationPackageClient integrationPackageClient;
    /**
     * Downloads runtime artifacts such as iflows and mappings from the target, using the package
     * external id and the artifact external id.
     */
    private final CpiRuntimeArtifactClient cpiRuntimeArtifactClient;
    /**
     * Blob store access. `create` reads the previous object's payload through it, and the iflow
     * branch also reads the source object's payload to parse message flow URLs.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    /**
     * Builds the request context for the target agent, which the runtime artifact client, the
     * package client and the security content facade need.
     */
    private final RequestContextCreationService requestContextCreationService;
    /**
     * Serves two roles: rewriting interface determination binary parameters in `create`, and
     * reading string or binary parameters from the target in `loadFromTargetSystem`.
     */
    private final PartnerDirectoryParametersServiceFacade partnerDirectoryParametersServiceFacade;
    private final SecurityContentObjectsServiceFacade securityContentObjectsServiceFacade;

    /**
     * Chooses where to read the bytes from the previous tracked object's type. Packages use the
     * `payloadId`. Other CPI artifacts use the archive id in the additional data. Partner
     * directory, security content and TPM objects use the `payloadId`, read raw or decompressed by
     * content type. The model class is then chosen from the source object's type. The rename steps
     * in each branch run only when the previous object's name differs from `newCpiObjectId`.
     */
    public CpiObjectModel create(TransportEntitiesContext transportEntitiesContext, String newCpiObjectId, String newCpiObjectName, boolean batchMode) {
        byte[] bundledModel;
        TrackedObject prevTrackedObject = transportEntitiesContext.getPrevTrackedObject();
        // Packages keep their archive under the payload id. Other CPI artifacts keep it under a
        // separate artifact archive id held in the additional data.
        if (TrackedObjectType.PACKAGE.equals(prevTrackedObject.getObjectType())) {
            bundledModel = retrieveDecompressedPayload(prevTrackedObject.getPayloadId(), prevTrackedObject.getOrganizationId());
        } else if (!TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(prevTrackedObject.getObjectType()) && !TrackedObjectType.isTpmObject(prevTrackedObject.getObjectType())) {
            bundledModel = retrieveDecompressedPayload(prevTrackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId(), prevTrackedObject.getOrganizationId());
        } else {
            // Content types listed in `CONTENT_TYPES_WITHOUT_COMPRESSION` are read with
            // `getPayload`. All others are read with `getDecompressedPayload`.
            if (CONTENT_TYPES_WITHOUT_COMPRESSION.contains(prevTrackedObject.getDeserializedAdditionalData().getContentType())) {
                bundledModel = retrievedPayload(prevTrackedObject.getPayloadId(), prevTrackedObject.getOrganizationId());
            } else {
                bundledModel = retrieveDecompressedPayload(prevTrackedObject.getPayloadId(), prevTrackedObject.getOrganizationId());
            }
        }

        // The previous object's name acts as the current technical id. Each branch compares it
        // with `newCpiObjectId` to decide whether to rename.
        String prevCpiObjectId = prevTrackedObject.getName();
        TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();
        // Looks up the landscape's technical-name rule for iflows. A missing rule counts as "not
        // NO_ACTION", so the URL and interface determination rewriting below still runs when no
        // rule is configured.
        ParameterMappingRule parameterMappingRule = transportEntitiesContext.getLandscape().getDeserializedAdditionalData().getCommonObjectNameMappingRules().getObjectTypeToTechnicalNameMappingRuleMap().get(TrackedObjectType.CPI_IFLOW);
        boolean isIFlowTechnicalNameNoAction = parameterMappingRule != null && parameterMappingRule.getRuleType() == RuleType.NO_ACTION;

        CpiObjectModel cpiObjectModel;
        // The model type comes from the source object, while the bytes and the current id come
        // from `prevTrackedObject`.
        switch (sourceTrackedObject.getObjectType()) {
            case CPI_IFLOW: {
                IFlowModel iFlowModel = IFlowModel.create(
                    prevCpiObjectId,
                    bundledModel
                );
                // Children are fetched even when the id is unchanged, because resource and package
                // names can still differ between landscape items.
                List<TrackedObject> referenceResources = getReferenceResources(sourceTrackedObject, batchMode);
                // Renamed iflow: performs a full replacement of the technical id and name,
                // landscape-driven parts, message flow URLs and reference resources.
                if (!prevCpiObjectId.equals(newCpiObjectId)) {
                    LandscapeItem targetLandscapeItem = transportEntitiesContext.getTargetLandscapeItem();
                    Landscape landscape = transportEntitiesContext.getLandscape();
                    // Reads the source object's payload, not the previous one's, to build the
                    // message-flow-id-to-URL map. This call passes `batchMode` through.
                    BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(
                        sourceTrackedObject.getPayloadId(),
                        sourceTrackedObject.getOrganizationId(),
                        batchMode
                    );
                    // The sixth argument is true when the target landscape item differs from the
                    // source landscape item. The seventh is true when the landscape is not binary.
                    IFlowModelReplacementParameters parameters = new IFlowModelReplacementParameters(
                        false,
                        iFlowModel.getTechnicalName(),
                        newCpiObjectId,
                        newCpiObjectName,
                        TestCaseRunningMode.RUN_WITH_NORMAL_DATA,
                        !targetLandscapeItem.getId().equals(transportEntitiesContext.getSourceLandscapeItem().getId()),
                        !landscape.isBinary(),
                        landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules(),
                        parseMessageFlowIdToUrlMap(payload.getDecompressedPayload()),
                        targetLandscapeItem
                    );
                    // Fills the list owned by `parameters` in place. It must run before
                    // `replacePartsOfIFlowIfNeeds` so that the replacement sees the resource
                    // renames.
                    enrichCpiObjectModelWithReferenceResourcesReplacementInfoList(parameters.getReferenceResourcesReplacementInfoList(), referenceResources, transportEntitiesContext.getLandscape(), transportEntitiesContext.getTargetLandscapeItem(), transportEntitiesContext.getPrevLandscapeItem());
                    IFlowModelParser.replacePartsOfIFlowIfNeeds(iFlowModel, parameters);
                } else if (!referenceResources.isEmpty()) {
                    IFlowModelReplacementParameters parameters = new IFlowModelReplacementParameters();
                    enrichCpiObjectModelWithReferenceResourcesReplacementInfoList(parameters.getReferenceResourcesReplacementInfoList(), referenceResources, transportEntitiesContext.getLandscape(), transportEntitiesContext.getTargetLandscapeItem(), transportEntitiesContext.getPrevLandscapeItem());
                    iFlowModel.replaceResourcesInfoIfNeeds(
                        parameters.getReferenceResourcesReplacementInfoList()
                    );
                }
                cpiObjectModel = iFlowModel;
                break;
            }
            case VALUE_MAPPING: {
                ValueMappingModel valueMappingModel = ValueMappingModel.create(
                    prevCpiObjectId,
                    bundledModel
                );
                // Value mappings have no reference-resource handling. Only the id and name are
                // replaced, and only on rename.
                if (!prevCpiObjectId.equals(newCpiObjectId)) {
                    valueMappingModel.replacePartsOfValueMappingIfNeeds(
                        prevCpiObjectId,
                        newCpiObjectId,
                        newCpiObjectName
                    );
                }
                cpiObjectModel = valueMappingModel;
                break;
            }
            case SCRIPT_COLLECTION: {
                ScriptCollectionModel scriptCollectionModel = ScriptCollectionModel.create(
                    prevCpiObjectId,
                    bundledModel
                );
                if (!prevCpiObjectId.equals(newCpiObjectId)) {
                    scriptCollectionModel.replacePartsOfScriptCollectionIfNeeds(
                        prevCpiObjectId,
                        newCpiObjectId,
                        newCpiObjectName
                    );
                }
                cpiObjectModel = scriptCollectionModel;
                break;
            }
            case CPI_MESSAGE_MAPPING: {
                CpiMessageMappingModel cpiMessageMappingModel = CpiMessageMappingModel.create(
                    prevCpiObjectId,
                    bundledModel
                );
                // Message mappings follow the iflow pattern, but they pass a standalone list
                // instead of a parameters object. There is no URL or landscape replacement here.
                List<TrackedObject> referenceResources = getReferenceResources(sourceTrackedObject, batchMode);
                if (!prevCpiObjectId.equals(newCpiObjectId)) {
                    List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList = new ArrayList<>();
                    enrichCpiObjectModelWithReferenceResourcesReplacementInfoList(referenceResourcesReplacementInfoList, referenceResources, transportEntitiesContext.getLandscape(), transportEntitiesContext.getTargetLandscapeItem(), transportEntitiesContext.getPrevLandscapeItem());
                    cpiMessageMappingModel.replacePartsOfCpiMessageMappingIfNeeds(
                        prevCpiObjectId,
                        newCpiObjectId,
                        newCpiObjectName,
                        referenceResourcesReplacementInfoList
                    );
                } else if (!referenceResources.isEmpty()) {
                    List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList = new ArrayList<>();
                    enrichCpiObjectModelWithReferenceResourcesReplacementInfoList(referenceResourcesReplacementInfoList, referenceResources, transportEntitiesContext.getLandscape(), transportEntitiesContext.getTargetLandscapeItem(), transportEntitiesContext.getPrevLandscapeItem());
                    cpiMessageMappingModel.replaceResourcesInfoIfNeeds(
                        referenceResourcesReplacementInfoList
                    );
                }
                cpiObjectModel = cpiMessageMappingModel;
                break;
            }
            case CPI_FUNCTION_LIBRARIES: {
                CpiFunctionLibrariesModel cpiFunctionLibrariesModel = CpiFunctionLibrariesModel.create(
                    prevCpiObjectId,
                    bundledModel
                );
                // Function libraries are handled exactly like message mappings: a full rename with
                // resources, or a resource-only rewrite when the id is unchanged.
                List<TrackedObject> referenceResources = getReferenceResources(sourceTrackedObject, batchMode);
                if (!prevCpiObjectId.equals(newCpiObjectId)) {
                    List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList = new ArrayList<>();
                    enrichCpiObjectModelWithReferenceResourcesReplacementInfoList(referenceResourcesReplacementInfoList, referenceResources, transportEntitiesContext.getLandscape(), transportEntitiesContext.getTargetLandscapeItem(), transportEntitiesContext.getPrevLandscapeItem());
                    cpiFunctionLibrariesModel.replacePartsOfFunctionLibrariesIfNeeds(
                        prevCpiObjectId,
                        newCpiObjectId,
                        newCpiObjectName,
                        referenceResourcesReplacementInfoList
                    );
                } else if (!referenceResources.isEmpty()) {
                    List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList = new ArrayList<>();
                    enrichCpiObjectModelWithReferenceResourcesReplacementInfoList(referenceResourcesReplacementInfoList, referenceResources, transportEntitiesContext.getLandscape(), transportEntitiesContext.getTargetLandscapeItem(), transportEntitiesContext.getPrevLandscapeItem());
                    cpiFunctionLibrariesModel.replaceResourcesInfoIfNeeds(
                        referenceResourcesReplacementInfoList
                    );
                }
                cpiObjectModel = cpiFunctionLibrariesModel;
                break;
            }
            case CPI_IMPORTED_ARCHIVES: {
                CpiImportedArchivesModel cpiImportedArchivesModel = CpiImportedArchivesModel.create(
                    prevCpiObjectId,
                    bundledModel
                );
                // Imported archives, like value mappings and script collections, get only id and
                // name replacement.
                if (!prevCpiObjectId.equals(newCpiObjectId)) {
                    cpiImportedArchivesModel.replacePartsOfImportedArchivesIfNeeds(
                        prevCpiObjectId,
                        newCpiObjectId,
                        newCpiObjectName
                    );
                }
                cpiObjectModel = cpiImportedArchivesModel;
                break;
            }
            case PACKAGE: {
                PackageModel packageModel = PackageModel.create(
                    prevCpiObjectId,
                    bundledModel
                );
                if (!prevCpiObjectId.equals(newCpiObjectId)) {
                    // Package replacement receives only the new id and name. The other models also
                    // receive the previous id.
                    packageModel.replacePartsOfPackageIfNeeds(
                        newCpiObjectId,
                        newCpiObjectName
                    );
                }
                cpiObjectModel = packageModel;
                break;
            }
            case STRING_PARAMETER: {
                byte[] finalizedModel;
                // Only string parameters whose name marks an inbound conversion endpoint have
                // their value mapped through the landscape's target URL path rule. The mapping is
                // skipped when the iflow technical-name rule is NO_ACTION. The second argument to
                // `getTargetUrlPath` is `null`.
                if (identifyInboundConversionEndpointUsingName(prevTrackedObject.getName()) && !isIFlowTechnicalNameNoAction) {
                    // The stored bytes are decoded as UTF-8, and the result is encoded as UTF-8
                    // as well.
                    String targetUrl = transportEntitiesContext.getLandscape().getDeserializedAdditionalData().getCommonObjectNameMappingRules().getTargetUrlPath(new String(bundledModel, StandardCharsets.UTF_8), null);
                    finalizedModel = targetUrl.getBytes(StandardCharsets.UTF_8);
                } else {
                    finalizedModel = bundledModel;
                }
                cpiObjectModel = StringParameterModel.create(prevCpiObjectId, finalizedModel);
                break;
            }
            case BINARY_PARAMETER: {
                // The content type is taken from the previous object's additional data and carried
                // into the model unchanged.
                String contentType = prevTrackedObject.getDeserializedAdditionalData().getContentType();
                byte[] finalizedModel;
                // Interface determination parameters get their payload rewritten by the facade,
                // using the landscape and the URLs recorded on the previous object. The same
                // NO_ACTION skip applies as for string parameters.
                if (identifyInterfaceDeterminationObjectUsingName(prevTrackedObject.getName()) && !isIFlowTechnicalNameNoAction) {
                    finalizedModel = partnerDirectoryParametersServiceFacade.updateInterfaceDeterminationParamPayloadByLandscapeRule(
                        transportEntitiesContext.getLandscape(),
                        bundledModel,
                        prevTrackedObject.getDeserializedAdditionalData().getInterfaceDeterminationUrls()
                    );
                } else {
                    finalizedModel = bundledModel;
                }
                cpiObjectModel = BinaryParameterModel.create(prevCpiObjectId, contentType, finalizedModel);
                break;
            }
            // Security content objects pass the stored bytes through unchanged, under the previous
            // object's name.
            case USER_CREDENTIALS:
            case OAUTH2_CLIENT_CREDENTIALS:
            case SECURE_PARAMETER: {
                cpiObjectModel = SecurityContentObjectModel.create(prevTrackedObject.getName(), bundledModel);
                break;
            }
            default:
                // Any other source type stops the transport with an `ApplicationException`.
                throw new ApplicationException(String.format("Transport comparison is not implemented for %s", sourceTrackedObject.getObjectType()));
        }
        return cpiObjectModel;
    }

    /**
     * Returns empty when there is no target object. Otherwise it downloads the target's current
     * content through a request context for the target agent, builds a model under
     * `newCpiObjectId` and attaches the target tracked object. Client or facade failures propagate
     * to the caller, apart from the wrapped Jackson case below.
     */
    public Optional<CpiObjectModel> loadFromTargetSystem(TransportEntitiesContext transportEntitiesContext, TrackedObject targetTrackedObject, String newCpiObjectId) {
        if (targetTrackedObject == null) {
            return Optional.empty();
        }
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(transportEntitiesContext.getTargetAgent());
        byte[] existingArtifact = null;
        TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();
        // Runtime-artifact types are downloaded once, before the switch. Packages are fetched by
        // name in their own branch. Types outside this set leave `existingArtifact` null.
        if (TrackedObjectType.getCpiRuntimeArtifactTypes().contains(sourceTrackedObject.getObjectType())) {
            existingArtifact = cpiRuntimeArtifactClient.downloadArtifact(
                targetRequestContext,
                targetTrackedObject.getDeserializedAdditionalData().getPackageExternalId(),
                targetTrackedObject.getExternalId()
            );
        }
        CpiObjectModel cpiObjectModel;
        switch (sourceTrackedObject.getObjectType()) {
            case CPI_IFLOW:
                cpiObjectModel = IFlowModel.create(
                    newCpiObjectId,
                    existingArtifact
                );
                break;
            case VALUE_MAPPING:
                cpiObjectModel = ValueMappingModel.create(
                    newCpiObjectId,
                    existingArtifact
                );
                break;
            case SCRIPT_COLLECTION:
                cpiObjectModel = ScriptCollectionModel.create(
                    newCpiObjectId,
                    existingArtifact
                );
                break;
            case CPI_MESSAGE_MAPPING:
                cpiObjectModel = CpiMessageMappingModel.create(
                    newCpiObjectId,
                    existingArtifact
                );
                break;
            case CPI_FUNCTION_LIBRARIES:
                cpiObjectModel = CpiFunctionLibrariesModel.create(
                    newCpiObjectId,
                    existingArtifact
                );
                break;
            case CPI_IMPORTED_ARCHIVES:
                cpiObjectModel = CpiImportedArchivesModel.create(
                    newCpiObjectId,
                    existingArtifact
                );
                break;
            case PACKAGE:
                // Overwrites `existingArtifact`. The package is downloaded by the target object's
                // name, not its external id.
                existingArtifact = integrationPackageClient.downloadPackage(targetRequestContext, targetTrackedObject.getName());
                cpiObjectModel = PackageModel.create(
                    newCpiObjectId,
                    existingArtifact
                );
                break;
            case STRING_PARAMETER: {
                // The parameter can be null when the target has none. The payload is then null as
                // well, and the model is still created.
                PartnerDirectoryParameter partnerDirectoryParameter = retrievePartnerDirectory(targetTrackedObject, transportEntitiesContext);
                byte[] stringParamPayload = retrievePartnerDirectoryPayload(partnerDirectoryParameter, targetTrackedObject);
                cpiObjectModel = StringParameterModel.create(
                    newCpiObjectId,
                    stringParamPayload
                );
                break;
            }
            case BINARY_PARAMETER: {
                PartnerDirectoryParameter partnerDirectoryParameter = retrievePartnerDirectory(targetTrackedObject, transportEntitiesContext);
                byte[] binaryParamPayload = retrievePartnerDirectoryPayload(partnerDirectoryParameter, targetTrackedObject);
                // The content type comes from the target parameter itself and is null when the
                // parameter was not found.
                cpiObjectModel = BinaryParameterModel.create(
                    newCpiObjectId,
                    partnerDirectoryParameter != null ? partnerDirectoryParameter.getContentType() : null,
                    binaryParamPayload
                );
                break;
            }
            case USER_CREDENTIALS:
            case OAUTH2_CLIENT_CREDENTIALS:
            case SECURE_PARAMETER: {
                // The object is read in two steps. Only a Jackson failure while extracting the
                // payload is wrapped into an `ApplicationException` naming the object.
                SecurityContent securityContentObject = securityContentObjectsServiceFacade.getSecurityContentObject(targetRequestContext, targetTrackedObject.getName(), targetTrackedObject.getObjectType());
                try {
                    byte[] payload = securityContentObjectsServiceFacade.getSecurityContentObjectPayload(securityContentObject);
                    cpiObjectModel = SecurityContentObjectModel.create(targetTrackedObject.getName(), payload);
                } catch (JacksonException ex) {
                    throw new ApplicationException(String.format("Can't get payload for Security Content object %s", targetTrackedObject.getName()), ex);
                }
                break;
            }
            default:
                throw new ApplicationException(String.format("Transport comparison is not implemented for %s", transportEntitiesContext.getSourceTrackedObject().getObjectType()));
        }

        // Links the model to the existing target object, so callers can relate the comparison
        // result to it.
        cpiObjectModel.setTrackedObject(targetTrackedObject);
        return Optional.of(cpiObjectModel);
    }

    /**
     * Appends one entry per reference resource to the caller's list, in place. An empty resource
     * list leaves the list unchanged. New names for the resource and its package are computed for
     * the target landscape item. Old names are those valid on the previous landscape item.
     */
    public static void enrichCpiObjectModelWithReferenceResourcesReplacementInfoList(
        List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList,
        List<TrackedObject> referenceResources,
        Landscape landscape,
        LandscapeItem targetLandscapeItem,
        LandscapeItem prevLandscapeItem
    ) {
        for (TrackedObject referenceResource : referenceResources) {
            // The package name is always derived with type `PACKAGE`, whatever the resource's own
            // type.
            String newTechnicalName = createNewTechnicalName(referenceResource.getName(), targetLandscapeItem, referenceResource.getObjectType(), referenceResource.isConfigureOnlyContent(), landscape);
            String newPackageTechnicalName = createNewTechnicalName(referenceResource.getDeserializedAdditionalData().getPackageTechnicalName(), targetLandscapeItem, PACKAGE, referenceResource.isConfigureOnlyContent(), landscape);
            // When the previous landscape item is the landscape's source item, the stored names
            // already are the old names. Otherwise the old names are recomputed for
            // `prevLandscapeItem`. For example, in a source→test→prod chain, moving test→prod
            // derives the old names for test.
            String oldTechnicalName = !landscape.getSourceLandscapeItemId().equals(prevLandscapeItem.getId())
                ? createNewTechnicalName(referenceResource.getName(), prevLandscapeItem, referenceResource.getObjectType(), referenceResource.isConfigureOnlyContent(), landscape)
                : referenceResource.getName();
            String oldPackageTechnicalName = !landscape.getSourceLandscapeItemId().equals(prevLandscapeItem.getId())
                ? createNewTechnicalName(referenceResource.getDeserializedAdditionalData().getPackageTechnicalName(), prevLandscapeItem, PACKAGE, referenceResource.isConfigureOnlyContent(), landscape)
                : referenceResource.getDeserializedAdditionalData().getPackageTechnicalName();
            // The list's entries are added through
            // `ReferenceResourcesReplacementInfo.addReferenceResourcesReplacementInfo` rather than
            // directly.
            ReferenceResourcesReplacementInfo.addReferenceResourcesReplacementInfo(referenceResourcesReplacementInfoList, referenceResource.getObjectType(), oldTechnicalName, newTechnicalName, oldPackageTechnicalName, newPackageTechnicalName);
        }
    }
    
    /**
     * Always passes `false` as the batch flag, whereas the iflow branch in `create` passes
     * `batchMode`.
     */
    private byte[] retrieveDecompressedPayload(String payloadId, String organizationId) {
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId, false);
        return blobStoreEntry.getDecompressedPayload();
    }

    /**
     * Returns the stored bytes without decompression. It is used only for content types listed as
     * uncompressed.
     */
    private byte[] retrievedPayload(String payloadId, String organizationId) {
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId, false);
        return blobStoreEntry.getPayload();
    }

    /**
     * Splits the target object into a partner id and a parameter id. Fewer than two parts throws,
     * with the source object's name in the message. The parameter is read from the target agent,
     * and null is returned when it is absent.
     */
    private PartnerDirectoryParameter retrievePartnerDirectory(TrackedObject targetTrackedObject, TransportEntitiesContext transportEntitiesContext) {
        String[] pidAndId = PartnerDirectoryUtils.extractPidAndId(targetTrackedObject);
        if (pidAndId == null || pidAndId.length < 2) {
            throw new ApplicationException(String.format("PD objects do not contain a valid name: %s", transportEntitiesContext.getSourceTrackedObject().getName()));
        }
        String pid = pidAndId[0];
        String paramId = pidAndId[1];
        Optional<PartnerDirectoryParameter> partnerDirectoryParameter;
        // Any type other than `STRING_PARAMETER` is read as a binary parameter.
        if (TrackedObjectType.STRING_PARAMETER.equals(targetTrackedObject.getObjectType())) {
            partnerDirectoryParameter = partnerDirectoryParametersServiceFacade.retrieveStringParameter(paramId, pid, transportEntitiesContext.getTargetAgent());
        } else {
            partnerDirectoryParameter = partnerDirectoryParametersServiceFacade.retrieveBinaryParameter(paramId, pid, transportEntitiesContext.getTargetAgent());
        }
        return partnerDirectoryParameter.orElse(null);
    }

    private byte[] retrievePartnerDirectoryPayload(PartnerDirectoryParameter partnerDirectoryParameter, TrackedObject trackedObject) {
        // A missing parameter or a blank value yields a null payload and a debug log entry.
        if (Optional.ofNullable(partnerDirectoryParameter).isPresent() && !StringUtils.isBlank(partnerDirectoryParameter.getValue())) {
            String partnerDirectoryParameterValue = partnerDirectoryParameter.getValue();
            // string parameters and uncompressed binary content types are stored as plain text, the rest as Base64
            if ((TrackedObjectType.BINARY_PARAMETER.equals(trackedObject.getObjectType()) && CONTENT_TYPES_WITHOUT_COMPRESSION.contains(partnerDirectoryParameter.getContentType())) || TrackedObjectType.STRING_PARAMETER.equals(trackedObject.getObjectType())) {
                return partnerDirectoryParameterValue.getBytes(StandardCharsets.UTF_8);
            }
            // The MIME decoder accepts Base64 text that contains line breaks.
            return Base64.getMimeDecoder().decode(partnerDirectoryParameterValue);
        }
        log.debug("#retrievePartnerDirectoryPayload: empty payload for trackedObject {}", trackedObject.getName());
        return null;
    }

    /**
     * Returns the source object's first-level children that are CPI external resource types,
     * collected into a new list. The list is empty when there are none.
     */
    private List<TrackedObject> getReferenceResources(TrackedObject sourceTrackedObject, boolean batchMode) {
        return trackedObjectSearchService.getChildObjects1stLevel(sourceTrackedObject.getAgentId(), sourceTrackedObject.getId(), sourceTrackedObject.getOrganizationId(), batchMode)
            .stream()
            .filter(
                trackedObject -> getCpiExternalResourcesTypes().contains(trackedObject.getObjectType())
            )
            .collect(Collectors.toList());
    }
}
