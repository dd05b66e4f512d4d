/*
 * Routes business-entity operations to one of three service clients, choosing the client and
 * method by TrackedObjectType: trading partner, communication partner, or company profile and
 * subsidiary. Each method supports its own subset of types and throws ApplicationException for any
 * other. Subsidiary calls also pass a parent company id, taken from the request, the created
 * entity or a fixed default. Callers first create or fetch an entity and then pass the returned
 * TpmObjectDetails to the system, identifier, communication and security methods. Several methods
 * write progress entries into the process context they receive.
 */
package com.garravan.irt.service.b2b.businessentities.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.CommunicationPartnerPartnerClient;
import com.garravan.integration.tpm.client.CompanyProfileClient;
import com.garravan.integration.tpm.client.TradingPartnerClient;
import com.garravan.integration.tpm.entity.CreateAs2InboundDecryptionConfigurationRequest;
import com.garravan.integration.tpm.entity.CreateBusinessEntityRequest;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.CreateCommunicationRequest;
import com.garravan.integration.tpm.entity.trading.CreateIdentifierRequest;
import com.garravan.integration.tpm.entity.trading.CreateSignatureVerificationConfigurationRequest;
import com.garravan.integration.tpm.entity.trading.CreateSystemRequest;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.ErrorMessageCollector;
import com.garravan.irt.service.b2b.businessentities.api.CreateBusinessEntityWithComponentsRequest;
import com.garravan.irt.service.b2b.businessentities.api.CreateCommunicationsBusinessEntityRequest;
import com.garravan.irt.service.b2b.businessentities.domain.AbstractCreateBusinessEntityProcessContext;
import com.garravan.irt.service.b2b.businessentities.domain.BusinessEntityProcessContext;
import com.garravan.irt.service.b2b.businessentities.domain.DeleteBusinessEntityProcessContext;
import com.garravan.irt.service.b2b.businessentities.dto.As2SecurityParametersDto;
import com.garravan.irt.service.b2b.businessentities.dto.GetBusinessEntitiesCommunicationsRequest;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class BusinessEntityClient {

    /**
     * Parent company id used when a subsidiary is created. Later subsidiary lookups and child
     * objects use the parent id carried by the request or by the created entity instead.
     */
    private static final String DEFAULT_COMPANY_ID = "myCompany";

    private final TradingPartnerClient tradingPartnerClient;
    private final CommunicationPartnerPartnerClient communicationPartnerPartnerClient;
    private final CompanyProfileClient companyProfileClient;

    /**
     * Lists entity metadata for the request's type. Subsidiaries come from the company profile
     * client's subsidiary list rather than from a metadata call.
     */
    public List<TpmBusinessEntity> getAllBusinessEntities(BusinessEntityProcessContext businessEntityProcessContext) {
        RequestContext requestContext = businessEntityProcessContext.getRequestContext();
        return switch (businessEntityProcessContext.getRequest().getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER -> tradingPartnerClient.getAllMetadata(requestContext);
            case CLOUD_COMMUNICATION_PARTNER -> communicationPartnerPartnerClient.getAllMetadata(requestContext);
            case CLOUD_COMPANY_PROFILE -> companyProfileClient.getAllMetadata(requestContext);
            case CLOUD_SUBSIDIARY -> companyProfileClient.getAllSubsidiaries(requestContext);
            default -> throw new ApplicationException("Tracked object type %s is not expected".formatted(businessEntityProcessContext.getRequest().getTrackedObjectType()));
        };
    }

    /**
     * Fetches one entity with its aggregated components. The company profile needs no id because
     * getAggregatedCompany takes only the request context, and a subsidiary is located by parent
     * company id plus its own id.
     */
    public AggregatedTpmObject getAggregatedTpmObject(RequestContext requestContext, GetBusinessEntitiesCommunicationsRequest request) {
        AggregatedTpmObject aggregatedTpmObject = switch (request.getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER -> tradingPartnerClient.getAggregatedPartnerProfile(requestContext, request.getBusinessEntityId());
            case CLOUD_COMMUNICATION_PARTNER -> communicationPartnerPartnerClient.getAggregatedPartnerProfile(requestContext, request.getBusinessEntityId());
            case CLOUD_COMPANY_PROFILE -> companyProfileClient.getAggregatedCompany(requestContext);
            case CLOUD_SUBSIDIARY -> companyProfileClient.getAggregatedSubsidiary(requestContext, request.getParentCompanyId(), request.getBusinessEntityId());
            default -> throw new ApplicationException("Tracked object type %s is not expected".formatted(request.getTrackedObjectType()));
        };
        // Only this overload rejects a null lookup result. Its message combines the requested type
        // and id.
        if (aggregatedTpmObject == null) {
            throw new ApplicationException("Can't find %s by id %s".formatted(request.getTrackedObjectType(), request.getBusinessEntityId()));
        }
        return aggregatedTpmObject;
    }

    /**
     * Same dispatch as the overload above, but for a create-communications request and without a
     * null check, so the caller receives whatever the client returns.
     */
    public AggregatedTpmObject getAggregatedTpmObject(RequestContext requestContext, CreateCommunicationsBusinessEntityRequest request) {
        return switch (request.getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER -> tradingPartnerClient.getAggregatedPartnerProfile(requestContext, request.getBusinessEntityId());
            case CLOUD_COMMUNICATION_PARTNER -> communicationPartnerPartnerClient.getAggregatedPartnerProfile(requestContext, request.getBusinessEntityId());
            case CLOUD_COMPANY_PROFILE -> companyProfileClient.getAggregatedCompany(requestContext);
            case CLOUD_SUBSIDIARY -> companyProfileClient.getAggregatedSubsidiary(requestContext, request.getParentCompanyId(), request.getBusinessEntityId());
            default -> throw new ApplicationException("Tracked object type %s is not expected".formatted(request.getTrackedObjectType()));
        };
    }

    /**
     * Copies the caller's name, URL and address fields into a new create request and delegates to
     * the overload below. Company profiles are not creatable here and fall into the throwing
     * default.
     */
    public TpmObjectDetails createBusinessEntity(BusinessEntityProcessContext businessEntityProcessContext) {
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();
        // Maps the type to the artifact type string given to the request constructor; for example,
        // CLOUD_SUBSIDIARY becomes "SUBSIDIARY".
        String artifactType = switch (request.getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER -> "TRADING_PARTNER";
            case CLOUD_COMMUNICATION_PARTNER -> "COMMUNICATION_PARTNER";
            case CLOUD_SUBSIDIARY -> "SUBSIDIARY";
            default -> throw new ApplicationException("Tracked object type %s is not expected".formatted(request.getTrackedObjectType()));
        };
        CreateBusinessEntityRequest createBusinessEntityRequest = new CreateBusinessEntityRequest(artifactType);
        createBusinessEntityRequest.setName(request.getName());
        createBusinessEntityRequest.setShortName(request.getShortName());
        createBusinessEntityRequest.setWebURL(request.getUrl());

        // Address fields are copied one by one onto the profile's address, and null or empty
        // values pass through unchanged.
        createBusinessEntityRequest.getProfile().getAddress().setCountryCode(request.getCountryCode());
        createBusinessEntityRequest.getProfile().getAddress().setCityName(request.getCityName());
        createBusinessEntityRequest.getProfile().getAddress().setPoBox(request.getPoBox());
        createBusinessEntityRequest.getProfile().getAddress().setPoBoxPostalCode(request.getPoBoxPostalCode());
        createBusinessEntityRequest.getProfile().getAddress().setStreetName(request.getStreetName());
        createBusinessEntityRequest.getProfile().getAddress().setHouseNumber(request.getHouseNumber());
        createBusinessEntityRequest.getProfile().getAddress().setStreetPostalCode(request.getStreetPostalCode());

        // Only communication partners get an explicit partner type on the profile; other types
        // leave it unset here.
        if (request.getTrackedObjectType() == TrackedObjectType.CLOUD_COMMUNICATION_PARTNER) {
            createBusinessEntityRequest.getProfile().setPartnerType("COMMUNICATION_PARTNER");
        }

        return createBusinessEntity(businessEntityProcessContext, createBusinessEntityRequest);
    }

    /**
     * Dispatch reads the type from the context's request, not from the artifact type inside
     * createBusinessEntityRequest, so both must describe the same kind of entity for a caller
     * passing a prebuilt request.
     */
    public TpmObjectDetails createBusinessEntity(BusinessEntityProcessContext businessEntityProcessContext, CreateBusinessEntityRequest createBusinessEntityRequest) {
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();
        TpmObjectDetails businessEntity = switch (request.getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER ->
                    tradingPartnerClient.createPartnerProfile(businessEntityProcessContext.getRequestContext(), createBusinessEntityRequest);
            case CLOUD_COMMUNICATION_PARTNER ->
                    communicationPartnerPartnerClient.createPartnerProfile(businessEntityProcessContext.getRequestContext(), createBusinessEntityRequest);
            // Every subsidiary created here is placed under DEFAULT_COMPANY_ID.
            case CLOUD_SUBSIDIARY ->
                    companyProfileClient.createSubsidiary(businessEntityProcessContext.getRequestContext(), DEFAULT_COMPANY_ID, createBusinessEntityRequest);
            default -> throw new ApplicationException("Tracked object type %s is not expected".formatted(request.getTrackedObjectType()));
        };
        // The entry combines the type's title with the name returned by the service, for example
        // "<title> 'North Hub' is created".
        businessEntityProcessContext.logProgress(String.format("%s '%s' is created", request.getTrackedObjectType().getTitle(), businessEntity.getName()));
        return businessEntity;
    }

    /**
     * Deletes each tracked object in turn and reports progress through a tracker sized to the
     * list. Only trading and communication partners can be deleted.
     */
    public void deleteBusinessEntity(DeleteBusinessEntityProcessContext deleteBusinessEntityProcessContext, List<TrackedObject> businessEntityTrackedObjects) {
        // The tracker receives the total count, the verb "delete" and the label "Partner Profile",
        // and formats all per-item and summary messages.
        BusinessEntityProgressTracker businessEntityProgressTracker = BusinessEntityProgressTracker.create(
                deleteBusinessEntityProcessContext, businessEntityTrackedObjects.size(), "delete", "Partner Profile"
        );
        for (TrackedObject businessEntityTrackedObject : businessEntityTrackedObjects) {
            TrackedObjectType businessEntityTrackedObjectType = businessEntityTrackedObject.getObjectType();
            String businessEntityTrackedObjectDisplayedName = businessEntityTrackedObject.getDisplayedName();
            businessEntityProgressTracker.logItemProcessing(businessEntityTrackedObjectDisplayedName, businessEntityTrackedObjectType.getTitle(), "deleting " + businessEntityTrackedObjectType.getTitle());
            // Everything for one item, including the throwing default, sits inside the try. A
            // failed or unsupported item is therefore logged as failed, and the loop moves on to
            // the next one.
            try {
                // Wall-clock start for the duration reported on success; a delete running from
                // 1000 ms to 1250 ms logs 250.
                long startTime = System.currentTimeMillis();

                // The tracked object's name is passed to the client as the identifier to delete.
                // Its displayed name appears only in progress messages.
                switch (businessEntityTrackedObjectType) {
                    case CLOUD_TRADING_PARTNER ->
                            tradingPartnerClient.deletePartnerProfile(deleteBusinessEntityProcessContext.getRequestContext(), businessEntityTrackedObject.getName());
                    case CLOUD_COMMUNICATION_PARTNER ->
                            communicationPartnerPartnerClient.deletePartnerProfile(deleteBusinessEntityProcessContext.getRequestContext(), businessEntityTrackedObject.getName());
                    default -> throw new ApplicationException("Tracked object type %s is not expected".formatted(businessEntityTrackedObjectType));
                }

                businessEntityProgressTracker.logItemSuccess(
                        businessEntityTrackedObjectDisplayedName,
                        businessEntityTrackedObjectType.getTitle(),
                        System.currentTimeMillis() - startTime
                );
            } catch (Exception e) {
                // The exception's messages are collected and consolidated by ErrorMessageCollector
                // into the single failure text.
                businessEntityProgressTracker.logItemFailed(
                        businessEntityTrackedObjectDisplayedName,
                        businessEntityTrackedObjectType.getTitle(),
                        ErrorMessageCollector.collectAndConsolidateErrorMessages(e)
                );
            }
        }
        // The summary is written once after all items, including when the list is empty.
        businessEntityProgressTracker.logSummary();
    }

    /**
     * The return type is fully qualified because plain System here means java.lang.System, which
     * this class uses for timing. All four types are supported, and subsidiaries are addressed by
     * the entity's parent company id and its own id.
     */
    public com.garravan.integration.tpm.entity.trading.System createSystem(RequestContext requestContext, TpmObjectDetails businessEntity, TrackedObjectType trackedObjectType, CreateSystemRequest createSystemRequest) {
        return switch (trackedObjectType) {
            case CLOUD_TRADING_PARTNER ->
                    tradingPartnerClient.createSystem(requestContext, businessEntity.getId(), createSystemRequest);
            case CLOUD_COMMUNICATION_PARTNER ->
                    communicationPartnerPartnerClient.createSystem(requestContext, businessEntity.getId(), createSystemRequest);
            case CLOUD_COMPANY_PROFILE ->
                    companyProfileClient.createCompanySystem(requestContext, businessEntity.getId(), createSystemRequest);
            case CLOUD_SUBSIDIARY ->
                    companyProfileClient.createSubsidiarySystem(requestContext, businessEntity.getParentCompanyId(), businessEntity.getId(), createSystemRequest);
            default -> throw new ApplicationException("Tracked object type %s is not expected".formatted(trackedObjectType));
        };
    }

    /**
     * Adds an identifier to the entity, dispatching on the type of the context's request.
     * Communication partners are not supported here. The progress entry with the identifier alias
     * is written only after the service call returns.
     */
    public void createIdentifier(BusinessEntityProcessContext businessEntityProcessContext, TpmObjectDetails businessEntity, CreateIdentifierRequest createIdentifierRequest) {
        RequestContext requestContext = businessEntityProcessContext.getRequestContext();
        switch (businessEntityProcessContext.getRequest().getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER ->
                    tradingPartnerClient.createIdentifier(requestContext, businessEntity.getId(), createIdentifierRequest);
            case CLOUD_COMPANY_PROFILE ->
                    companyProfileClient.createCompanyIdentifier(requestContext, businessEntity.getId(), createIdentifierRequest);
            case CLOUD_SUBSIDIARY ->
                    companyProfileClient.createSubsidiaryIdentifier(requestContext, businessEntity.getParentCompanyId(), businessEntity.getId(), createIdentifierRequest);
            default ->
                    throw new ApplicationException("Tracked object type %s is not expected".formatted(businessEntityProcessContext.getRequest().getTrackedObjectType()));
        }

        businessEntityProcessContext.logProgress(String.format("Identifier '%s' is created", createIdentifierRequest.getAlias()));
    }

    /**
     * Adds a communication under a system created earlier, addressed by that system's id. The
     * request is forwarded unchanged to whichever client matches the type.
     */
    public void createCommunication(RequestContext requestContext,
                                    TpmObjectDetails businessEntity,
                                    TrackedObjectType trackedObjectType,
                                    com.garravan.integration.tpm.entity.trading.System system,
                                    CreateCommunicationRequest createSenderCommunicationRequest) {
        switch (trackedObjectType) {
            case CLOUD_TRADING_PARTNER -> tradingPartnerClient.createCommunication(
                    requestContext,
                    businessEntity.getId(),
                    system.getId(),
                    createSenderCommunicationRequest
            );
            case CLOUD_COMMUNICATION_PARTNER -> communicationPartnerPartnerClient.createCommunication(
                    requestContext,
                    businessEntity.getId(),
                    system.getId(),
                    createSenderCommunicationRequest
            );
            case CLOUD_COMPANY_PROFILE -> companyProfileClient.createCompanyCommunication(
                    requestContext,
                    businessEntity.getId(),
                    system.getId(),
                    createSenderCommunicationRequest
            );
            case CLOUD_SUBSIDIARY -> companyProfileClient.createSubsidiaryCommunication(
                    requestContext,
                    businessEntity.getParentCompanyId(),
                    businessEntity.getId(),
                    system.getId(),
                    createSenderCommunicationRequest
            );
            default -> throw new ApplicationException("Tracked object type %s is not expected".formatted(trackedObjectType));
        }
    }

    /**
     * Creates a signature verification configuration for trading or communication partners only.
     * The given AS2 security configuration id serves as both AS2 partner id and alias; for
     * example, id "P1" yields alias "P1".
     */
    public void createSignatureVerificationConfiguration(AbstractCreateBusinessEntityProcessContext processContext,
                                                         TpmObjectDetails businessEntity,
                                                         String as2SecurityConfigurationId
    ) {
        switch (processContext.getRequest().getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER -> {
                CreateSignatureVerificationConfigurationRequest createSignatureVerificationConfigurationsRequest =
                        new CreateSignatureVerificationConfigurationRequest();
                createSignatureVerificationConfigurationsRequest.setAs2PartnerId(as2SecurityConfigurationId);
                createSignatureVerificationConfigurationsRequest.setAlias(as2SecurityConfigurationId);
                tradingPartnerClient.createSignatureVerificationConfiguration(processContext.getRequestContext(), businessEntity.getId(), createSignatureVerificationConfigurationsRequest);
                processContext.logProgress(String.format("Signature Verification Configuration '%s' is created", createSignatureVerificationConfigurationsRequest.getAs2PartnerId()));
            }
            case CLOUD_COMMUNICATION_PARTNER -> {
                CreateSignatureVerificationConfigurationRequest createSignatureVerificationConfigurationsRequest =
                        new CreateSignatureVerificationConfigurationRequest();
                createSignatureVerificationConfigurationsRequest.setAs2PartnerId(as2SecurityConfigurationId);
                createSignatureVerificationConfigurationsRequest.setAlias(as2SecurityConfigurationId);
                communicationPartnerPartnerClient.createSignatureVerificationConfiguration(processContext.getRequestContext(), businessEntity.getId(), createSignatureVerificationConfigurationsRequest);
                processContext.logProgress(String.format("Signature Verification Configuration '%s' is created", createSignatureVerificationConfigurationsRequest.getAs2PartnerId()));
            }
            default ->
                    throw new ApplicationException("Tracked object type %s is not expected".formatted(processContext.getRequest().getTrackedObjectType()));
        }
    }

    /**
     * The request is built from the row's alias, user account and private key alias before
     * dispatch. For an unsupported type it is built and then discarded when the default throws.
     */
    public void createAs2InboundDecryptionConfiguration(AbstractCreateBusinessEntityProcessContext processContext,
                                                        TpmObjectDetails businessEntity,
                                                        As2SecurityParametersDto as2SecurityParameters
    ) {
        CreateAs2InboundDecryptionConfigurationRequest createAs2InboundDecryptionConfigurationRequest =
                new CreateAs2InboundDecryptionConfigurationRequest();
        createAs2InboundDecryptionConfigurationRequest.setAlias(as2SecurityParameters.getAlias());
        createAs2InboundDecryptionConfigurationRequest.setUserAccount(as2SecurityParameters.getUserAccount());
        createAs2InboundDecryptionConfigurationRequest.setPrivateKeyAlias(as2SecurityParameters.getPrivateKeyAlias());
        // Only company profiles and subsidiaries accept decryption configurations. A subsidiary is
        // addressed by the entity's parent company id and its own id.
        switch (processContext.getRequest().getTrackedObjectType()) {
            case CLOUD_COMPANY_PROFILE -> companyProfileClient.createCompanyAs2InboundDecryptionConfiguration(
                    processContext.getRequestContext(),
                    businessEntity.getId(),
                    createAs2InboundDecryptionConfigurationRequest
            );
            case CLOUD_SUBSIDIARY -> companyProfileClient.createSubsidiaryAs2InboundDecryptionConfiguration(
                    processContext.getRequestContext(),
                    businessEntity.getParentCompanyId(),
                    businessEntity.getId(),
                    createAs2InboundDecryptionConfigurationRequest
            );
            default -> throw new ApplicationException("Tracked object type %s is not expected".formatted(processContext.getRequest().getTrackedObjectType()));
        }
        // Logged only after a successful call; a failure propagates without a progress entry.
        processContext.logProgress(String.format("AS2 Inbound Decryption Configuration '%s' is created", createAs2InboundDecryptionConfigurationRequest.getAlias()));
    }

    /**
     * Activates an existing decryption configuration identified by user account, for company
     * profiles and subsidiaries only. Unlike creation, it writes no progress entry and leaves that
     * to the caller.
     */
    public void activateAs2InboundDecryptionConfiguration(AbstractCreateBusinessEntityProcessContext processContext,
                                                          TpmObjectDetails businessEntity,
                                                          String userAccount
    ) {
        switch (processContext.getRequest().getTrackedObjectType()) {
            case CLOUD_COMPANY_PROFILE -> companyProfileClient.activateCompanyAs2InboundDecryptionConfiguration(
                    processContext.getRequestContext(),
                    businessEntity.getId(),
                    userAccount
            );
            case CLOUD_SUBSIDIARY -> companyProfileClient.activateSubsidiaryAs2InboundDecryptionConfiguration(
                    processContext.getRequestContext(),
                    businessEntity.getParentCompanyId(),
                    businessEntity.getId(),
                    userAccount
            );
            default -> throw new ApplicationException("Tracked object type %s is not expected".formatted(processContext.getRequest().getTrackedObjectType()));
        }
    }

}
