/*
 * Creates sender and receiver communications for a business entity's systems through
 * BusinessEntityClient, building each CreateCommunicationRequest from a
 * CommunicationsParametersDto. createCommunications fetches the aggregated object for the request.
 * For partner profile types it first creates one signature verification configuration per distinct
 * AS2 partner id, and then it creates communications for each requested system id in turn. AS2
 * senders are enriched differently by owner type: partner profiles get PROFILE mode keyed by a
 * partner id, while companies and subsidiaries get CHANNEL mode with a generated user account.
 * Both share one set of common attributes. The other public methods take the context, entity and
 * system explicitly, so they can also be driven from outside this flow.
 */
package com.garravan.irt.service.b2b.businessentities.execution;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.CreateCommunicationRequest;
import com.garravan.integration.tpm.entity.trading.System;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.service.b2b.businessentities.api.CreateCommunicationsBusinessEntityRequest;
import com.garravan.irt.service.b2b.businessentities.domain.AbstractCreateBusinessEntityProcessContext;
import com.garravan.irt.service.b2b.businessentities.domain.CreateCommunicationsProcessContext;
import com.garravan.irt.service.b2b.businessentities.dto.CommunicationsParametersDto;
import com.garravan.irt.util.TpmUtils;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class CommunicationsCreationService {

    private final BusinessEntityClient businessEntityClient;

    @Transactional
    public void createCommunications(@Body CreateCommunicationsProcessContext createCommunicationsProcessContext) {
        log.debug("#createCommunications: createCommunicationsProcessContext = {}", createCommunicationsProcessContext);
        RequestContext requestContext = createCommunicationsProcessContext.getRequestContext();
        CreateCommunicationsBusinessEntityRequest createCommunicationsRequest = createCommunicationsProcessContext.getRequest();

        AggregatedTpmObject aggregatedBusinessEntity = businessEntityClient.getAggregatedTpmObject(requestContext, createCommunicationsRequest);

        // The callee checks the partner profile type again and also requires an AS2 sender
        // adapter. Signature configurations are therefore created before any communication, and
        // only in that case.
        if (TrackedObjectType.isTpmPartnerProfileType(createCommunicationsProcessContext.getRequest().getTrackedObjectType())) {
            createSignatureVerificationConfigurationsForAs2Senders(
                createCommunicationsProcessContext,
                aggregatedBusinessEntity.getTpmObjectDetails(),
                aggregatedBusinessEntity.getSystems(),
                createCommunicationsRequest.getCommunicationsParameters()
            );
        }

        // Indexes the aggregated systems by id so each requested id can be looked up. Systems that
        // are not requested get no communications, and creation follows the order of getSystemIds.
        Map<String, System> systemsMap = Utils.buildIdToObjectMap(aggregatedBusinessEntity.getSystems(), System::getId);
        for (String systemId : createCommunicationsRequest.getSystemIds()) {
            System system = systemsMap.get(systemId);
            createCommunicationsForSystem(
                createCommunicationsProcessContext,
                aggregatedBusinessEntity.getTpmObjectDetails(),
                system,
                createCommunicationsRequest.getCommunicationsParameters(),
                requestContext
            );
        }
    }

    public void createSignatureVerificationConfigurationsForAs2Senders(
        AbstractCreateBusinessEntityProcessContext processContext,
        TpmObjectDetails businessEntity,
        List<System> systems,
        CommunicationsParametersDto communicationsParametersDto
    ) {
        TrackedObjectType trackedObjectType = processContext.getRequest().getTrackedObjectType();
        // distinct collapses systems that map to the same partner id. For example, with sender
        // partner id "ABC", systems with purposes "Prod", "Prod" and "Test" give "abc", "abc" and
        // "abc_test", so only two configurations are created.
        if (TrackedObjectType.isTpmPartnerProfileType(trackedObjectType) && "AS2".equals(communicationsParametersDto.getSenderAdapterType())) {
            systems.stream()
                .map(system -> defineAs2PartnerId(system, communicationsParametersDto))
                .distinct()
                .forEach(as2SecurityConfigurationId -> {
                    businessEntityClient.createSignatureVerificationConfiguration(
                        processContext,
                        businessEntity,
                        as2SecurityConfigurationId
                    );
                });
        }
    }

    public void createCommunicationsForSystem(
        AbstractCreateBusinessEntityProcessContext processContext,
        TpmObjectDetails businessEntity,
        System system,
        CommunicationsParametersDto communicationsParametersDto,
        RequestContext requestContext
    ) {
        TrackedObjectType trackedObjectType = processContext.getRequest().getTrackedObjectType();
        // A blank or null sender adapter type skips the sender entirely. As an example of the
        // alias, prefix "Acme" with adapter "AS2" gives "Acme AS2 Sender".
        if (StringUtils.isNotBlank(communicationsParametersDto.getSenderAdapterType())) {
            CreateCommunicationRequest createSenderCommunicationRequest = new CreateCommunicationRequest();
            createSenderCommunicationRequest.setDirection("Sender");
            createSenderCommunicationRequest.setAdapterType(communicationsParametersDto.getSenderAdapterType());
            createSenderCommunicationRequest.setName(communicationsParametersDto.getSenderCommunicationName());
            createSenderCommunicationRequest.setAlias(
                String.format("%s %s Sender", communicationsParametersDto.getSenderCommunicationAliasPrefix(), communicationsParametersDto.getSenderAdapterType())
            );

            // Only AS2 senders are enriched, and other adapter types are sent with just direction,
            // adapter type, name and alias. For AS2, an owner type that is neither a partner
            // profile nor a company or subsidiary throws before this sender is sent to the client.
            if ("AS2".equals(communicationsParametersDto.getSenderAdapterType())) {
                if (TrackedObjectType.isTpmPartnerProfileType(trackedObjectType)) {
                    enrichAs2CommunicationCreationRequestForPartnerProfile(createSenderCommunicationRequest, system, communicationsParametersDto);
                } else if (TrackedObjectType.isTpmCompanyOrSubsidiary(trackedObjectType)) {
                    enrichAs2CommunicationCreationRequestForCompanyOrSubsidiary(createSenderCommunicationRequest, businessEntity, system, communicationsParametersDto);
                } else {
                    throw new ApplicationException("Unexpected object type %s".formatted(trackedObjectType));
                }
            }

            businessEntityClient.createCommunication(requestContext, businessEntity, trackedObjectType, system, createSenderCommunicationRequest);

            processContext.logProgress(
                String.format("Communication '%s' is created for '%s'", createSenderCommunicationRequest.getName(), system.getName())
            );
        }

        // Handled independently of the sender branch, so one call can create a sender, a receiver,
        // both or neither.
        if (StringUtils.isNotBlank(communicationsParametersDto.getReceiverAdapterType())) {
            CreateCommunicationRequest createReceiverCommunicationRequest = new CreateCommunicationRequest();
            createReceiverCommunicationRequest.setDirection("Receiver");
            createReceiverCommunicationRequest.setAdapterType(communicationsParametersDto.getReceiverAdapterType());
            createReceiverCommunicationRequest.setName(communicationsParametersDto.getReceiverCommunicationName());
            createReceiverCommunicationRequest.setAlias(
                String.format("%s %s Receiver", communicationsParametersDto.getReceiverCommunicationAliasPrefix(), communicationsParametersDto.getReceiverAdapterType())
            );

            if ("Process_Direct".equals(communicationsParametersDto.getReceiverAdapterType())) {
                createReceiverCommunicationRequest.getConfigurationProperties()
                    .getAllAttributes()
                    .put("address", new CreateCommunicationRequest.Attribute("", communicationsParametersDto.getReceiverProcessDirectUrl(), true));
            } else {
                createReceiverCommunicationRequest.getConfigurationProperties()
                    .getAllAttributes()
                    .put("address", new CreateCommunicationRequest.Attribute("", String.format("http://%s.dummy", businessEntity.getShortName().toLowerCase()), true));
            }

            businessEntityClient.createCommunication(requestContext, businessEntity, trackedObjectType, system, createReceiverCommunicationRequest);

            processContext.logProgress(
                String.format("Communication '%s' is created for '%s'", createReceiverCommunicationRequest.getName(), system.getName())
            );
        }
    }

    /**
     * Always builds an AS2 sender, regardless of the DTO's adapter types. Name and alias are taken
     * from the DTO as given rather than formatted, and the user account comes from the fixed
     * "_as2useraccount" pattern.
     */
    public void createAs2FunctionalAcknowledgementsCommunication(
        AbstractCreateBusinessEntityProcessContext processContext,
        TpmObjectDetails businessEntity,
        System system,
        CommunicationsParametersDto communicationsParametersDto,
        RequestContext requestContext
    ) {
        CreateCommunicationRequest createSenderCommunicationRequest = new CreateCommunicationRequest();
        createSenderCommunicationRequest.setDirection("Sender");
        createSenderCommunicationRequest.setAdapterType("AS2");
        createSenderCommunicationRequest.setName(communicationsParametersDto.getAs2FunctionalAcknowledgementsSenderName());
        createSenderCommunicationRequest.setAlias(communicationsParametersDto.getAs2FunctionalAcknowledgementsSenderAlias());
        enrichAs2FunctionalAcknowledgementsCommunicationCreationRequestForCompanyOrSubsidiary(
            createSenderCommunicationRequest, businessEntity, system
        );

        businessEntityClient.createCommunication(requestContext, businessEntity, processContext.getRequest().getTrackedObjectType(), system, createSenderCommunicationRequest);

        processContext.logProgress(
            String.format("Communication '%s' is created for '%s'", createSenderCommunicationRequest.getName(), system.getName())
        );
    }

    /**
     * PROFILE mode. The partner id is set as the request's AS2 partner id, as the "AS2PartnerId"
     * attribute, and, through the common attributes, as "Alias".
     */
    private void enrichAs2CommunicationCreationRequestForPartnerProfile(
        CreateCommunicationRequest createSenderCommunicationRequest,
        System system,
        CommunicationsParametersDto communicationsParametersDto
    ) {
        String as2Id = defineAs2PartnerId(system, communicationsParametersDto);
        createSenderCommunicationRequest.setSecurityConfigurationMode("PROFILE");
        createSenderCommunicationRequest.setAs2PartnerId(as2Id);
        Map<String, CreateCommunicationRequest.Attribute> allAttributes = createSenderCommunicationRequest.getConfigurationProperties().getAllAttributes();
        allAttributes.put("AS2PartnerId", new CreateCommunicationRequest.Attribute("", as2Id, true));
        addCommonAttributesForCommunicationCreationRequest(allAttributes, as2Id);
    }

    private void enrichAs2CommunicationCreationRequestForCompanyOrSubsidiary(
        CreateCommunicationRequest createSenderCommunicationRequest,
        TpmObjectDetails businessEntity,
        System system,
        CommunicationsParametersDto communicationsParametersDto
    ) {
        // Both branches lowercase the whole result after formatting. For short name "Acme" and
        // purpose "Test", non-empty security parameters give "acme_test_user". With none, the
        // output of TpmUtils.makeAlphanumericWithUnderscore on the sender alias prefix is inserted
        // between them.
        String as2Id;
        if (CollectionUtils.isNotEmpty(communicationsParametersDto.getAs2SecurityParameters())) {
            as2Id = String.format("%s_%s_user", businessEntity.getShortName(), system.getPurpose()).toLowerCase();
        } else {
            as2Id = String.format(
                "%s_%s_%s_user",
                businessEntity.getShortName(),
                TpmUtils.makeAlphanumericWithUnderscore(communicationsParametersDto.getSenderCommunicationAliasPrefix()),
                system.getPurpose()
            ).toLowerCase();
        }
        // CHANNEL mode uses the generated id as the user account and sets no AS2 partner id.
        createSenderCommunicationRequest.setSecurityConfigurationMode("CHANNEL");
        createSenderCommunicationRequest.setUserAccount(as2Id);
        Map<String, CreateCommunicationRequest.Attribute> allAttributes = createSenderCommunicationRequest.getConfigurationProperties().getAllAttributes();
        addCommonAttributesForCommunicationCreationRequest(allAttributes, as2Id);
    }

    private void enrichAs2FunctionalAcknowledgementsCommunicationCreationRequestForCompanyOrSubsidiary(
        CreateCommunicationRequest createSenderCommunicationRequest,
        TpmObjectDetails businessEntity,
        System system
    ) {
        // The account is fixed per entity and system purpose and does not depend on the DTO.
        String as2Id = defineDefaultAs2FunctionalAcknowledgementsUserAccount(businessEntity, system);
        createSenderCommunicationRequest.setSecurityConfigurationMode("CHANNEL");
        createSenderCommunicationRequest.setUserAccount(as2Id);
        Map<String, CreateCommunicationRequest.Attribute> allAttributes = createSenderCommunicationRequest.getConfigurationProperties().getAllAttributes();
        addCommonAttributesForCommunicationCreationRequest(allAttributes, as2Id);
    }

    /**
     * For short name "Acme" and purpose "Prod" this returns "acme_prod_as2useraccount".
     */
    private String defineDefaultAs2FunctionalAcknowledgementsUserAccount(TpmObjectDetails businessEntity, System system) {
        return String.format(
            "%s_%s_as2useraccount",
            businessEntity.getShortName(),
            system.getPurpose()
        ).toLowerCase();
    }

    /**
     * Shared by all three AS2 enrichments. "Alias" always equals the id computed by the caller.
     * None of these keys is used by the callers' own puts, so the earlier "AS2PartnerId" entry
     * survives. A put replaces any existing value for the same key.
     */
    private void addCommonAttributesForCommunicationCreationRequest(Map<String, CreateCommunicationRequest.Attribute> allAttributes, String as2Id) {
        allAttributes.put("Alias", new CreateCommunicationRequest.Attribute("", as2Id, true));
        allAttributes.put("Signature", new CreateCommunicationRequest.Attribute("", "NotRequired", true));
        allAttributes.put("publicKeyAlias", new CreateCommunicationRequest.Attribute("", null, true));

        // Unlike most entries, this one and "mdnLocationID" pass null as the third Attribute
        // argument instead of true.
        allAttributes.put("ExtraSection", new CreateCommunicationRequest.Attribute("", "", null));

        allAttributes.put("signatureEncoding", new CreateCommunicationRequest.Attribute("", "binary", true));

        allAttributes.put("mdnProxyType", new CreateCommunicationRequest.Attribute("", "default", true));
        allAttributes.put("mdnLocationID", new CreateCommunicationRequest.Attribute("", null, null));
        allAttributes.put("mdnAuthenticationType", new CreateCommunicationRequest.Attribute("", "None", true));
        allAttributes.put("mdnUserCredentialAlias", new CreateCommunicationRequest.Attribute("", null, true));
    }

    // Production systems use the plain partner id, others get the system purpose appended
    private String defineAs2PartnerId(System system, CommunicationsParametersDto communicationsParametersDto) {
        // The comparison is case-sensitive, so a purpose of "prod" still gets a suffix. For
        // example, partner id "ABC" with purpose "Test" gives "abc_test", and the whole result is
        // lowercased.
        if ("Prod".equals(system.getPurpose())) {
            return communicationsParametersDto.getSenderAs2PartnerId().toLowerCase();
        } else {
            return String.format(
                "%s_%s",
                communicationsParametersDto.getSenderAs2PartnerId(),
                system.getPurpose()
            )
                .toLowerCase();
        }
    }

}
