/*
 * Fetches TPM metadata from a remote system through one client per object type, so that change
 * tracking can compare it with what it has stored. Most methods first build a RequestContext from
 * the given Agent and pass it to every client call they make. retrieveTpmObjectsPerType dispatches
 * on the tracked object type, can narrow the result by a set of names, and returns a mutable list.
 * Agreement templates are enriched in place by enrichAgreementTemplates, which makes two more
 * remote calls per template. Some single-version agreement lookups turn an HTTP 404 into an empty
 * list or null instead of letting the exception propagate.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.retriever;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.AgreementClient;
import com.garravan.integration.tpm.client.AgreementTemplateClient;
import com.garravan.integration.tpm.client.B2BScenarioClient;
import com.garravan.integration.tpm.client.CommunicationPartnerPartnerClient;
import com.garravan.integration.tpm.client.CompanyProfileClient;
import com.garravan.integration.tpm.client.MagClient;
import com.garravan.integration.tpm.client.MigClient;
import com.garravan.integration.tpm.client.TradingPartnerClient;
import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.AgreementMetadata;
import com.garravan.integration.tpm.entity.AgreementTemplateMetadata;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.integration.tpm.entity.integrationadvisory.IntegrationAdvisoryObject;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.irt.changetracking.synchronization.retriever.CloudTpmRetrieverFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.util.TpmUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Lombok generates a constructor over all final fields, and Spring injects the eight clients and
 * the context service through it.
 */
@RequiredArgsConstructor
@Service
@Slf4j
public class CloudTpmRetriever implements CloudTpmRetrieverFacade {

    private final CompanyProfileClient companyProfileClient;
    private final TradingPartnerClient tradingPartnerClient;
    private final CommunicationPartnerPartnerClient communicationPartnerPartnerClient;
    private final AgreementTemplateClient agreementTemplateClient;
    private final AgreementClient agreementClient;
    private final MigClient migClient;
    private final MagClient magClient;
    private final B2BScenarioClient b2BScenarioClient;

    /**
     * Converts an Agent into the RequestContext that every client call in this class needs.
     */
    private final RequestContextCreationService requestContextCreationService;

    @Override
    public List<TpmObjectMetadata> retrieveTpmObjectsPerType(TrackedObjectType trackedObjectType, Set<String> filteredTrackedObjectNames, Agent agent) {
        // An empty filteredTrackedObjectNames means no filtering; a non-empty set keeps only
        // entries whose type-specific key it contains. The key is objectId for business entities,
        // versionGroupId for agreements and templates, and importCorrelationGroupId for MIG and
        // MAG.
        log.debug("#retrieveTpmObjectsPerType: trackedObjectType = {}, filteredTrackedObjectNames = {}, agent = {}", trackedObjectType, filteredTrackedObjectNames, agent);
        // Built once per call and shared by every client call in the chosen branch.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        switch (trackedObjectType) {
            case CLOUD_COMPANY_PROFILE -> {
                List<TpmBusinessEntity> companies = companyProfileClient.getAllMetadata(requestContext);
                // Filtering happens in memory after the full list is fetched. For example, with
                // the names {"A"} and companies with objectIds A and B, only A is kept.
                if (!filteredTrackedObjectNames.isEmpty()) {
                    companies = companies.stream()
                        .filter(company -> filteredTrackedObjectNames.contains(company.getObjectId()))
                        .toList();
                }
                // Stream toList returns an unmodifiable list, so copying into an ArrayList gives
                // callers a List they can change, typed as TpmObjectMetadata.
                return new ArrayList<>(companies);
            }
            case CLOUD_SUBSIDIARY -> {
                List<TpmBusinessEntity> subsidiaries = companyProfileClient.getAllSubsidiaries(requestContext);
                if (!filteredTrackedObjectNames.isEmpty()) {
                    subsidiaries = subsidiaries.stream()
                        .filter(subsidiary -> filteredTrackedObjectNames.contains(subsidiary.getObjectId()))
                        .toList();
                }
                return new ArrayList<>(subsidiaries);
            }
            case CLOUD_TRADING_PARTNER -> {
                List<TpmBusinessEntity> tpmBusinessEntities = tradingPartnerClient.getAllMetadata(requestContext);
                if (!filteredTrackedObjectNames.isEmpty()) {
                    tpmBusinessEntities = tpmBusinessEntities.stream()
                        .filter(tpmBusinessEntity -> filteredTrackedObjectNames.contains(tpmBusinessEntity.getObjectId()))
                        .toList();
                }
                return new ArrayList<>(tpmBusinessEntities);
            }
            case CLOUD_COMMUNICATION_PARTNER -> {
                List<TpmBusinessEntity> tpmBusinessEntities = communicationPartnerPartnerClient.getAllMetadata(requestContext);
                if (!filteredTrackedObjectNames.isEmpty()) {
                    tpmBusinessEntities = tpmBusinessEntities.stream()
                        .filter(tpmBusinessEntity -> filteredTrackedObjectNames.contains(tpmBusinessEntity.getObjectId()))
                        .toList();
                }
                return new ArrayList<>(tpmBusinessEntities);
            }
            case CLOUD_AGREEMENT_TEMPLATE -> {
                // Only the latest version of each template is fetched, and it is matched on
                // versionGroupId rather than on its own objectId.
                List<AgreementTemplateMetadata> agreementTemplateMetadataList = agreementTemplateClient.getLatestVersions(requestContext);
                if (!filteredTrackedObjectNames.isEmpty()) {
                    agreementTemplateMetadataList = agreementTemplateMetadataList.stream()
                        .filter(agreementTemplateMetadata -> filteredTrackedObjectNames.contains(agreementTemplateMetadata.getVersionGroupId()))
                        .toList();
                }
                // Runs after filtering, so the extra per-template calls are made only for
                // templates that are kept.
                enrichAgreementTemplates(agreementTemplateMetadataList, requestContext);
                return new ArrayList<>(agreementTemplateMetadataList);
            }
            case CLOUD_AGREEMENT -> {
                // Unlike the B2B scenario branch, this uses getAllMetadata rather than
                // getLatestVersions.
                List<AgreementMetadata> agreements = agreementClient.getAllMetadata(requestContext);
                if (!filteredTrackedObjectNames.isEmpty()) {
                    agreements = agreements.stream()
                        .filter(agreementMetadata -> filteredTrackedObjectNames.contains(agreementMetadata.getVersionGroupId()))
                        .toList();
                }
                return new ArrayList<>(agreements);
            }
            case CLOUD_MIG -> {
                // MIG and MAG entries are matched on importCorrelationGroupId.
                List<IntegrationAdvisoryObject> integrationAdvisoryObjects = migClient.getAllLatestMetadata(requestContext);
                if (!filteredTrackedObjectNames.isEmpty()) {
                    integrationAdvisoryObjects = integrationAdvisoryObjects.stream()
                        .filter(integrationAdvisoryObject -> filteredTrackedObjectNames.contains(integrationAdvisoryObject.getImportCorrelationGroupId()))
                        .toList();
                }
                return new ArrayList<>(integrationAdvisoryObjects);
            }
            case CLOUD_MAG -> {
                List<IntegrationAdvisoryObject> integrationAdvisoryObjects = magClient.getAllLatestMetadata(requestContext);
                if (!filteredTrackedObjectNames.isEmpty()) {
                    integrationAdvisoryObjects = integrationAdvisoryObjects.stream()
                        .filter(integrationAdvisoryObject -> filteredTrackedObjectNames.contains(integrationAdvisoryObject.getImportCorrelationGroupId()))
                        .toList();
                }
                return new ArrayList<>(integrationAdvisoryObjects);
            }
            case CLOUD_B2B_SCENARIO -> {
                // Already a new ArrayList, so this branch returns it without a further copy.
                List<TpmObjectMetadata> b2bScenarios = new ArrayList<>();
                List<AgreementMetadata> agreements = agreementClient.getLatestVersions(requestContext);
                if (!filteredTrackedObjectNames.isEmpty()) {
                    // The names given for B2B scenarios are not agreement ids, so each is mapped
                    // through TpmUtils.extractAgreementIdFromSource to an agreement version group
                    // id before filtering.
                    Set<String> agreementVersionGroupIds = filteredTrackedObjectNames.stream()
                        .map(TpmUtils::extractAgreementIdFromSource)
                        .collect(Collectors.toSet());
                    agreements = agreements.stream()
                        .filter(agreement -> agreementVersionGroupIds.contains(agreement.getVersionGroupId()))
                        .toList();
                }
                for (AgreementMetadata agreement : agreements) {
                    // One remote call per agreement; an exception from any of them aborts the
                    // whole retrieval.
                    b2bScenarios.addAll(b2BScenarioClient.getB2BScenariosForAgreement(requestContext, agreement));
                }
                return b2bScenarios;
            }
        }
        // Reached when no case matches, that is, for any enum constant not listed above.
        throw new IllegalArgumentException("Unsupported trackedObjectType: " + trackedObjectType);
    }

    @Override
    public AggregatedTpmObject retrieveAggregatedTpmObject(TrackedObject trackedObject, Agent agent) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        AggregatedTpmObject aggregatedCompany;
        switch (trackedObject.getObjectType()) {
            // The company profile lookup needs no id, because the request context alone selects
            // it.
            case CLOUD_COMPANY_PROFILE -> aggregatedCompany = companyProfileClient.getAggregatedCompany(requestContext);
            // A subsidiary is addressed by two ids: the parent company id read from the object's
            // deserialized additional data, and its own externalId.
            case CLOUD_SUBSIDIARY -> aggregatedCompany = companyProfileClient.getAggregatedSubsidiary(requestContext,
                trackedObject.getDeserializedAdditionalData().getParentCompanyId(),
                trackedObject.getExternalId());
            case CLOUD_TRADING_PARTNER -> aggregatedCompany = tradingPartnerClient.getAggregatedPartnerProfile(requestContext, trackedObject.getExternalId());
            case CLOUD_COMMUNICATION_PARTNER -> aggregatedCompany = communicationPartnerPartnerClient.getAggregatedPartnerProfile(requestContext, trackedObject.getExternalId());
            // Only the four business-entity types are supported; this throws
            // IllegalStateException, whereas retrieveTpmObjectsPerType throws
            // IllegalArgumentException for an unknown type.
            default -> throw new IllegalStateException(
                "Object type %s is not expected for retrieving AggregatedTpmObject".formatted(trackedObject.getObjectType())
            );
        }
        return aggregatedCompany;
    }

    @Override
    public AgreementMetadata retrieveAgreement(TrackedObject trackedObject, Agent agent) {
        log.debug("#retrieveAgreement: trackedObject = {}, agent = {}", trackedObject, agent);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // Loads the exact version given by externalId (the group) and externalVersionId. A 404 is
        // not caught here, unlike in retrieveAgreementByExternalVersionId.
        return agreementClient.getSingleVersion(requestContext, trackedObject.getExternalId(), trackedObject.getExternalVersionId());
    }

    @Override
    public List<B2BScenarioMetadata> retrieveB2BScenariosForAgreement(AgreementMetadata agreementMetadata, Agent agent) {
        log.debug("#retrieveB2BScenariosForAgreement: agreementMetadata = {}, agent = {}", agreementMetadata, agent);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // Uses the caller's AgreementMetadata as it is, without reloading it.
        return b2BScenarioClient.getB2BScenariosForAgreement(requestContext, agreementMetadata);
    }

    @Override
    public List<B2BScenarioMetadata> retrieveB2BScenariosForAgreementVersion(String agreementVersionGroupId,
                                                                             String agreementVersionId,
                                                                             Agent agent) {
        log.debug("#retrieveB2BScenariosForAgreementVersion: agreementVersionGroupId = {}, agreementVersionId = {}, agent = {}",
            agreementVersionGroupId, agreementVersionId, agent);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // Both the version lookup and the scenario lookup sit inside the try, so a 404 from either
        // one yields an empty list. Other HTTP errors still propagate.
        try {
            AgreementMetadata agreementVersion = agreementClient.getSingleVersion(requestContext, agreementVersionGroupId, agreementVersionId);
            return b2BScenarioClient.getB2BScenariosForAgreement(requestContext, agreementVersion);
        } catch (HttpClientErrorException.NotFound e) {
            log.warn("Agreement version {} of group {} not found on agent {} — its B2B scenarios are treated as absent",
                agreementVersionId, agreementVersionGroupId, agent.getSystemId());
            // The caller cannot tell a missing agreement version from a version that has no
            // scenarios, since both return an empty list.
            return Collections.emptyList();
        }
    }

    @Override
    public AgreementMetadata retrieveAgreementByExternalVersionId(TrackedObject trackedObject, Agent agent) {
        log.debug("#retrieveAgreementByExternalVersionId: trackedObject = {}, agent = {}", trackedObject, agent);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        String externalVersionId = trackedObject.getExternalVersionId();
        // On a 404 this returns null, so callers must check for null.
        try {
            return agreementClient.getSingleVersion(requestContext, trackedObject.getExternalId(), externalVersionId);
        } catch (HttpClientErrorException.NotFound e) {
            log.warn("Agreement version {} of group {} not found on agent {} — returning null",
                externalVersionId, trackedObject.getExternalId(), agent.getSystemId());
            return null;
        }
    }

    @Override
    public List<AgreementTemplateMetadata> retrieveAgreementTemplateVersions(String externalId, RequestContext requestContext) {
        // Uses the caller's request context instead of building one from an Agent.
        List<AgreementTemplateMetadata> agreementTemplateVersions = agreementTemplateClient.getAgreementTemplateVersions(requestContext, externalId);
        for (AgreementTemplateMetadata agreementTemplateVersion : agreementTemplateVersions) {
            // Each version is wrapped in its own singleton list, which has the same effect as
            // passing the whole list: two extra remote calls per version.
            enrichAgreementTemplates(Collections.singletonList(agreementTemplateVersion), requestContext);
        }
        return agreementTemplateVersions;
    }

    @Override
    public AgreementTemplateMetadata retrieveAgreementTemplateByExternalVersionId(TrackedObject trackedObject, Agent agent) {
        log.debug("#retrieveAgreementTemplateByExternalVersionId: trackedObject = {}, agent = {}", trackedObject, agent);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        List<AgreementTemplateMetadata> agreementTemplateVersions = agreementTemplateClient.getAgreementTemplateVersions(requestContext, trackedObject.getExternalId());
        // Here objectId identifies a single version, so the match is against externalVersionId.
        // When no version matches, the result is null and no enrichment calls are made.
        Optional<AgreementTemplateMetadata> result = agreementTemplateVersions.stream()
            .filter(agreementTemplateMetadata -> agreementTemplateMetadata.getObjectId().equals(trackedObject.getExternalVersionId()))
            .findFirst();
        // Only the matched version is enriched, which avoids the extra calls for the other
        // versions.
        result.ifPresent(agreementTemplateMetadata -> enrichAgreementTemplates(Collections.singletonList(agreementTemplateMetadata), requestContext));
        return result.orElse(null);
    }

    /**
     * For each template, fetches the administrative data and the integration advisory links, both
     * keyed by objectId and b2bScenarioDetailsId, and writes them onto the same object. Running it
     * twice on one object appends the links a second time.
     */
    private void enrichAgreementTemplates(List<AgreementTemplateMetadata> agreementTemplateMetadataList, RequestContext requestContext) {
        for (AgreementTemplateMetadata agreementTemplateMetadata : agreementTemplateMetadataList) {
            AdministrativeData administrativeData = agreementTemplateClient.getB2bScenarioDetailsAdministrativeData(requestContext,
                agreementTemplateMetadata.getObjectId(), agreementTemplateMetadata.getB2bScenarioDetailsId());
            agreementTemplateMetadata.setB2bScenarioDetailsAdministrativeData(administrativeData);
            // The references are copied into a new ArrayList before the links are appended, so the
            // list the template held before is never modified, even if it is unmodifiable.
            List<TpmObjectReference> tpmObjectReferences = new ArrayList<>(agreementTemplateMetadata.getTpmObjectReferences());
            List<TpmObjectReference> agreementTemplateIntegrationAdvisoryLinks = agreementTemplateClient.getAgreementTemplateIntegrationAdvisoryLinks(
                requestContext,
                agreementTemplateMetadata.getObjectId(),
                agreementTemplateMetadata.getB2bScenarioDetailsId()
            );
            tpmObjectReferences.addAll(agreementTemplateIntegrationAdvisoryLinks);
            // Existing references come first and the fetched advisory links follow. For example,
            // two existing references and one link give three references.
            agreementTemplateMetadata.setTpmObjectReferences(tpmObjectReferences);
        }
    }
}
