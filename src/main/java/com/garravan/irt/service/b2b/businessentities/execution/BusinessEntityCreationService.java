/*
 * Creates a business entity in the remote trading-partner service along with its systems,
 * communications and identifiers, then writes a version-change row through the DAO. Both public
 * methods take a BusinessEntityProcessContext as the message body, and that context carries the
 * request, the request context and the progress log through every step.
 * validateBusinessEntityUniqueness only rejects clashing names if it is called before
 * createBusinessEntity, because createBusinessEntity does not repeat the check.
 * createBusinessEntity stores the new entity's id in the context and, unless the request uses a
 * communication partner, builds Dev, Test and Prod systems and hands them to the decryption and
 * communications services. It then adds identifiers chosen by the tracked object type, falling
 * back to "dummy " plus the short name when the request leaves an identifier value empty.
 */
package com.garravan.irt.service.b2b.businessentities.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.TpmInfrastructureClient;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.trading.CreateIdentifierRequest;
import com.garravan.integration.tpm.entity.trading.CreateSystemRequest;
import com.garravan.integration.tpm.entity.trading.Product;
import com.garravan.integration.tpm.entity.trading.System;
import com.garravan.integration.tpm.entity.trading.TypeSystem;
import com.garravan.integration.tpm.entity.trading.TypeSystemWithVersions;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;
import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.ObjectVersionChangedByGarravanDao;
import com.garravan.irt.rest.b2b.dto.SystemTypeDto;
import com.garravan.irt.rest.b2b.dto.TypeSystemVersionDto;
import com.garravan.irt.rest.b2b.mapper.B2BInfrastructureDtoMapper;
import com.garravan.irt.service.b2b.businessentities.api.CreateBusinessEntityWithComponentsRequest;
import com.garravan.irt.service.b2b.businessentities.domain.BusinessEntityProcessContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no per-call state beyond its injected collaborators, so one Spring singleton can serve
 * concurrent calls; every per-call value lives in the context passed in.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class BusinessEntityCreationService {

    /**
     * All five collaborators are final and set through the Lombok-generated constructor; the DAO
     * is used only for the single version-change insert at the end of a creation.
     */
    private final ObjectVersionChangedByGarravanDao objectVersionChangedByGarravanDao;
    /**
     * Used here only for read lookups: the product list, the type system list and identifier
     * schemas.
     */
    private final TpmInfrastructureClient infrastructureClient;
    /**
     * Performs every remote create this class makes directly (the entity, its systems and its
     * identifiers) and also supplies the entity list for the uniqueness check.
     */
    private final BusinessEntityClient businessEntityClient;
    /**
     * Communications and AS2 signature verification configurations are delegated here, per system
     * where applicable.
     */
    private final CommunicationsCreationService communicationsCreationService;
    private final As2InboundDecryptionConfigurationService as2InboundDecryptionConfigurationService;

    /**
     * Lists every existing business entity and throws IllegalArgumentException at the first entity
     * that clashes; an empty list passes. Comparisons use String.equals, so they are exact and
     * case-sensitive, and a null request name or short name raises NullPointerException instead of
     * the validation message. For each entity the name is checked before the short name, so an
     * entity matching both is reported as a Name clash. Example: request name "North Hub" and an
     * existing entity displayed as "North Hub" give "<tracked type title> with Name 'North Hub'
     * already exists".
     */
    public void validateBusinessEntityUniqueness(@Body BusinessEntityProcessContext businessEntityProcessContext) {
        log.debug("#validateBusinessEntityUniqueness: businessEntityProcessContext = {}", businessEntityProcessContext);
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();
        List<TpmBusinessEntity> businessEntities = businessEntityClient.getAllBusinessEntities(businessEntityProcessContext);
        for (TpmBusinessEntity businessEntity : businessEntities) {
            // The request name is matched against the displayed name of the existing entity.
            if (request.getName().equals(businessEntity.getDisplayedName())) {
                throw new IllegalArgumentException(
                    String.format(
                        "%s with Name '%s' already exists",
                        businessEntityProcessContext.getRequest().getTrackedObjectType().getTitle(),
                        request.getName()
                    )
                );
            }
            // The short name is matched against the artifact properties' short name, not the
            // displayed name, so "NH" clashes only with another entity whose short name is "NH".
            if (request.getShortName().equals(businessEntity.getArtifactProperties().getShortName())) {
                throw new IllegalArgumentException(
                    String.format(
                        "%s with Short Name '%s' already exists",
                        businessEntityProcessContext.getRequest().getTrackedObjectType().getTitle(),
                        request.getShortName()
                    )
                );
            }
        }
    }

    /**
     * Only the Garravan version record is written through the DAO. The remote creations go through
     * clients, and a later failure leaves the entities created before it in place.
     */
    @Transactional
    public void createBusinessEntity(@Body BusinessEntityProcessContext businessEntityProcessContext) {
        // The entity is created first because its details are passed to every later step; systems
        // come before communications because the returned System list is what communications
        // attach to.
        log.debug("#createBusinessEntity: businessEntityProcessContext = {}", businessEntityProcessContext);
        RequestContext requestContext = businessEntityProcessContext.getRequestContext();

        TpmObjectDetails businessEntity = businessEntityClient.createBusinessEntity(businessEntityProcessContext);
        // Storing the id right after creation makes it visible to anything holding the same
        // context, even if a later step throws.
        businessEntityProcessContext.setCreatedBusinessEntityId(businessEntity.getId());

        // With a communication partner, no systems, decryption configurations or communications
        // are made, only a progress line; identifiers and the version-change row still follow.
        if (businessEntityProcessContext.getRequest().isUsesCommunicationPartner()) {
            businessEntityProcessContext.logProgress("Systems and Communications are not created because the Trading Partner uses a Communication Partner");
        } else {
            List<System> systems = createSystems(businessEntityProcessContext, businessEntity, requestContext);

            // Takes the entity and the communications parameters but not the created systems.
            as2InboundDecryptionConfigurationService.createAndActivateDecryptionConfigurations(
                    businessEntityProcessContext,
                    businessEntity,
                    businessEntityProcessContext.getRequest().getCommunicationsParameters()
            );

            createCommunications(businessEntityProcessContext, systems, businessEntity, requestContext);
        }

        // Only CLOUD_TRADING_PARTNER, CLOUD_COMPANY_PROFILE and CLOUD_SUBSIDIARY get identifiers;
        // any other tracked type, such as CLOUD_COMMUNICATION_PARTNER, leaves the switch with none
        // created.
        switch (businessEntityProcessContext.getRequest().getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER:
                // A trading partner gets identifiers only for the type system in its own request,
                // mapped from the DTO so its id can select the identifier set, plus the three
                // fixed SAP_* identifiers.
                createIdentifiersForTradingPartner(
                        businessEntityProcessContext,
                        businessEntity,
                        B2BInfrastructureDtoMapper.INSTANCE.toTypeSystem(businessEntityProcessContext.getRequest().getTypeSystem())
                );
                break;
            case CLOUD_COMPANY_PROFILE:
            case CLOUD_SUBSIDIARY:
                // A company profile or subsidiary gets identifiers for every type system the
                // infrastructure lists, not just the one in the request.
                createIdentifiersForCompanyOrSubsidiary(businessEntityProcessContext, businessEntity);
                break;
        }
        // Written last, so the row is inserted only when every earlier remote call returned
        // without throwing.
        createObjectVersionChangedByGarravan(businessEntityProcessContext, businessEntity);
    }

    /**
     * Records a NEW_VERSION change keyed by organization, agent, tracked type and the remote
     * entity id, attributed to the current user's technical id. The timestamp is the creation time
     * from the remote entity's administrative data, not the local clock.
     */
    private void createObjectVersionChangedByGarravan(BusinessEntityProcessContext businessEntityProcessContext, TpmObjectDetails businessEntity) {
        ObjectVersionChangedByGarravan objectVersionChangedByGarravan = new ObjectVersionChangedByGarravan(
                businessEntityProcessContext.getOrganizationId(),
                businessEntityProcessContext.getRequest().getAgentId(),
                ObjectVersionChangedByGarravan.ChangeType.NEW_VERSION,
                businessEntityProcessContext.getRequest().getTrackedObjectType(),
                businessEntity.getId(),
                businessEntity.getAdministrativeData().getCreatedAt(),
                businessEntityProcessContext.getRequest().getCurrentUserTechnicalId()
        );
        objectVersionChangedByGarravanDao.insert(objectVersionChangedByGarravan);
    }

    /**
     * Looks up the application name once, builds all three system requests, then creates them in
     * Dev, Test, Prod order; the returned list keeps that order and is returned only after all
     * three creates succeed.
     */
    private List<System> createSystems(BusinessEntityProcessContext businessEntityProcessContext, TpmObjectDetails businessEntity, RequestContext requestContext) {
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();

        String applicationName = getApplicationNameBySapProduct(request, requestContext);

        // Each purpose becomes both the name suffix and the purpose field, so every call creates
        // exactly three systems.
        List<String> purposes = Arrays.asList("Dev", "Test", "Prod");
        List<CreateSystemRequest> createSystemRequests = new ArrayList<>();
        for (String purpose : purposes) {
            CreateSystemRequest createSystemRequest = new CreateSystemRequest();
            String name = buildSystemName(request.getSystemType(), applicationName, purpose);

            createSystemRequest.setName(name);
            // Name and alias are set to the same built string.
            createSystemRequest.setAlias(name);
            // All three systems share the system type id from the request.
            createSystemRequest.setSystemType((request.getSystemType().getId()));
            createSystemRequest.setPurpose(purpose);

            // For every tracked type except CLOUD_COMMUNICATION_PARTNER, each system request
            // carries exactly one type system, made from the request's type system id and acronym
            // plus every requested version's id and displayId. An empty version list gives a type
            // system with no versions.
            if (request.getTrackedObjectType() != TrackedObjectType.CLOUD_COMMUNICATION_PARTNER) {
                TypeSystemWithVersions typeSystem = new TypeSystemWithVersions();
                typeSystem.setId(request.getTypeSystem().getId());
                typeSystem.setName(request.getTypeSystem().getAcronym());
                for (TypeSystemVersionDto typeSystemVersion : request.getTypeSystemVersions()) {
                    typeSystem.getVersions().add(
                            new TypeSystemWithVersions.TypeSystemVersion(typeSystemVersion.getId(), typeSystemVersion.getDisplayId())
                    );
                }
                createSystemRequest.getTypeSystems().add(typeSystem);
            }
            createSystemRequests.add(createSystemRequest);
        }

        List<System> createdSystems = new ArrayList<>();
        for (CreateSystemRequest createSystemRequest : createSystemRequests) {
            // Created one at a time; if a call throws, the systems before it stay created and the
            // rest are never requested.
            System system = businessEntityClient.createSystem(requestContext, businessEntity, request.getTrackedObjectType(), createSystemRequest);
            businessEntityProcessContext.logProgress(String.format("System '%s' is created", system.getName()));
            // These progress lines are built from the request's type systems, not from the
            // response, so one type system yields one line per system, three in all.
            if (request.getTrackedObjectType() != TrackedObjectType.CLOUD_COMMUNICATION_PARTNER) {
                for (TypeSystemWithVersions typeSystem : createSystemRequest.getTypeSystems()) {
                    businessEntityProcessContext.logProgress(String.format("Type System '%s' is created for '%s'", typeSystem.getName(), system.getName()));
                }
            }
            createdSystems.add(system);
        }
        return createdSystems;
    }

    /**
     * Always starts with the deployment type and ends with the purpose. Example with deployment
     * "Cloud" and purpose "Dev": application "Gateway" and type name "Cloud Gateway" give "Cloud
     * Gateway Dev"; application "Gateway" and type name "Gateway Hub" give "Cloud Gateway Gateway
     * Hub Dev"; a null application and type name "Gateway Hub" give "Cloud Gateway Hub Dev".
     */
    private String buildSystemName(SystemTypeDto systemType, String applicationName, String purpose) {
        StringBuilder nameBuilder = new StringBuilder();

        nameBuilder.append(systemType.getDeploymentType());

        if (applicationName != null) {
            nameBuilder.append(" ").append(applicationName);
            // When deployment type plus application name already equals the system type name, the
            // type name is not appended, so the same words are not repeated.
            if (nameBuilder.toString().equals(systemType.getName())) {
                nameBuilder.append(" ").append(purpose);
                return nameBuilder.toString();
            }
        }

        nameBuilder.append(" ").append(systemType.getName());
        nameBuilder.append(" ").append(purpose);
        return nameBuilder.toString();
    }

    /**
     * Returns the name of the first product whose metadata id equals the system type's sapProduct.
     * It returns null when sapProduct is null or empty, since the product list is then never
     * fetched, or when no product matches; null makes buildSystemName leave out the application
     * part.
     */
    private String getApplicationNameBySapProduct(CreateBusinessEntityWithComponentsRequest request, RequestContext requestContext) {
        if (StringUtils.isNotEmpty(request.getSystemType().getSapProduct())) {
            List<Product> products = infrastructureClient.getAllProducts(requestContext);
            for (Product product : products) {
                if (request.getSystemType().getSapProduct().equals(product.getMetadataId())) {
                    return product.getName();
                }
            }
        }
        return null;
    }

    /**
     * AS2 signature verification configurations are created once for the whole system list, before
     * any per-system communication.
     */
    private void createCommunications(BusinessEntityProcessContext businessEntityProcessContext,
                                      List<System> systems,
                                      TpmObjectDetails businessEntity,
                                      RequestContext requestContext) {
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();

        communicationsCreationService.createSignatureVerificationConfigurationsForAs2Senders(
                businessEntityProcessContext,
                businessEntity,
                systems,
                request.getCommunicationsParameters()
        );

        // Communications are created per system in the Dev, Test, Prod order of the list.
        for (System system : systems) {
            communicationsCreationService.createCommunicationsForSystem(
                    businessEntityProcessContext,
                    businessEntity,
                    system,
                    request.getCommunicationsParameters(),
                    requestContext
            );
            // Types that TrackedObjectType.isTpmCompanyOrSubsidiary accepts also get an AS2
            // functional acknowledgement communication per system, right after that system's other
            // communications.
            if (TrackedObjectType.isTpmCompanyOrSubsidiary(request.getTrackedObjectType())) {
                communicationsCreationService.createAs2FunctionalAcknowledgementsCommunication(
                        businessEntityProcessContext,
                        businessEntity,
                        system,
                        request.getCommunicationsParameters(),
                        requestContext
                );
            }
        }
    }

    /**
     * Creates the identifiers for the given type system first and then the three SAP_*
     * identifiers.
     */
    private void createIdentifiersForTradingPartner(BusinessEntityProcessContext businessEntityProcessContext,
                                                    TpmObjectDetails businessEntity,
                                                    TypeSystem typeSystem) {
        createIdentifiersForTypeSystem(businessEntityProcessContext, businessEntity, typeSystem);
        createSapIdentifiers(businessEntityProcessContext, businessEntity);
    }

    private void createIdentifiersForCompanyOrSubsidiary(BusinessEntityProcessContext businessEntityProcessContext,
                                                         TpmObjectDetails businessEntity) {
        // Type system ids not handled in createIdentifiersForTypeSystem produce no identifiers;
        // the SAP_* identifiers are added once after the loop, not once per type system.
        List<TypeSystem> allTypeSystems = infrastructureClient.getAllTypeSystems(businessEntityProcessContext.getRequestContext());
        for (TypeSystem typeSystem : allTypeSystems) {
            createIdentifiersForTypeSystem(businessEntityProcessContext, businessEntity, typeSystem);
        }
        createSapIdentifiers(businessEntityProcessContext, businessEntity);
    }

    private void createIdentifiersForTypeSystem(BusinessEntityProcessContext businessEntityProcessContext,
                                                TpmObjectDetails businessEntity,
                                                TypeSystem typeSystem) {
        // Matches the type system id exactly. ASC_X12 gets three identifiers (GLN 07, Duns 01,
        // ZZ); UNEDIFACT, EANCOM and VDA_EDIFACT get three (GS1 14, DUNS 1, ZZ); ODETTE_EDIFACT
        // gets those three plus ODETTE 59; GS1_XML and TRADACOMS get one each; any other id gets
        // none. A null id throws NullPointerException, as a string switch always does.
        switch (typeSystem.getId()) {
            case "ASC_X12":
                infrastructureClient.getIdentifierSchema(businessEntityProcessContext.getRequestContext(), "ASC_X12");
                create_GLN_07_identifier(businessEntityProcessContext, businessEntity, typeSystem);
                create_Duns_01_identifier(businessEntityProcessContext, businessEntity, typeSystem);
                create_MutuallyDefined_ZZ_identifier(businessEntityProcessContext, businessEntity, typeSystem);
                break;
            // These three ids share the UNEDIFACT schema lookup and identifier set, but the type
            // system itself is passed on, so aliases and type system ids still differ per case.
            case "UNEDIFACT":
            case "EANCOM":
            case "VDA_EDIFACT":
                infrastructureClient.getIdentifierSchema(businessEntityProcessContext.getRequestContext(), "UNEDIFACT");
                create_GS1_14_identifier(businessEntityProcessContext, businessEntity, typeSystem);
                create_DUNS_1_identifier(businessEntityProcessContext, businessEntity, typeSystem);
                create_MutuallyDefined_ZZ_identifier(businessEntityProcessContext, businessEntity, typeSystem);
                break;
            // Same as the UNEDIFACT group, with the ODETTE 59 identifier added last.
            case "ODETTE_EDIFACT":
                infrastructureClient.getIdentifierSchema(businessEntityProcessContext.getRequestContext(), "UNEDIFACT");
                create_GS1_14_identifier(businessEntityProcessContext, businessEntity, typeSystem);
                create_DUNS_1_identifier(businessEntityProcessContext, businessEntity, typeSystem);
                create_MutuallyDefined_ZZ_identifier(businessEntityProcessContext, businessEntity, typeSystem);
                create_ODETTE_59_identifier(businessEntityProcessContext, businessEntity, typeSystem);
                break;
            case "GS1_XML":
                infrastructureClient.getIdentifierSchema(businessEntityProcessContext.getRequestContext(), "GS1_XML");
                create_GS1_GS1_identifier(businessEntityProcessContext, businessEntity, typeSystem);
                break;
            case "TRADACOMS":
                infrastructureClient.getIdentifierSchema(businessEntityProcessContext.getRequestContext(), "TRADACOMS");
                create_NA_NA_identifier(businessEntityProcessContext, businessEntity, typeSystem);
                break;
        }
    }

    /**
     * Uses fixed type system ids rather than a passed-in type system, and all three take the
     * request's sapIdentifier or the dummy fallback, so they carry the same value.
     */
    private void createSapIdentifiers(BusinessEntityProcessContext businessEntityProcessContext,
                                      TpmObjectDetails businessEntity) {
        infrastructureClient.getIdentifierSchema(businessEntityProcessContext.getRequestContext(), "SAP_IDoc");
        create_SAPIDoc_NA_identifier(businessEntityProcessContext, businessEntity);

        infrastructureClient.getIdentifierSchema(businessEntityProcessContext.getRequestContext(), "SAP_S4HANA_Cloud_SOA");
        create_SAP_S4HANA_Cloud_SOA_NA_identifier(businessEntityProcessContext, businessEntity);

        infrastructureClient.getIdentifierSchema(businessEntityProcessContext.getRequestContext(), "SAP_S4HANA_OnPremise_SOA");
        create_SAP_S4HANA_OnPremise_SOA_NA_identifier(businessEntityProcessContext, businessEntity);
    }

    /**
     * Every create_* method fills the same fields: an alias of "<type system id> <scheme label> :
     * <name> <country name>", the type system id, a value from one request field or the dummy
     * fallback, the scheme name and code, and then one remote create. Example: type system
     * "ASC_X12", name "North Hub", country "Norway", short name "NH" and no GLN value give alias
     * "ASC_X12 GLN 07 : North Hub Norway" and value "dummy NH". A null name or country appears as
     * "null" in the alias through String.format.
     */
    private void create_GLN_07_identifier(BusinessEntityProcessContext businessEntityProcessContext,
                                          TpmObjectDetails businessEntity,
                                          TypeSystem typeSystem) {
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();
        CreateIdentifierRequest createIdentifierRequest = new CreateIdentifierRequest();
        createIdentifierRequest.setAlias(String.format("%s GLN 07 : %s %s", typeSystem.getId(), request.getName(), request.getCountryName()));
        createIdentifierRequest.setTypeSystemId(typeSystem.getId());
        createIdentifierRequest.setIdentifierId(
                StringUtils.isNotEmpty(request.getGs1GlnIdentifier()) ? request.getGs1GlnIdentifier() : getDefaultDummyIdentifier(request)
        );
        createIdentifierRequest.setSchemeName("Global Location Number (GLN)");
        createIdentifierRequest.setSchemeCode("07");

        businessEntityClient.createIdentifier(businessEntityProcessContext, businessEntity, createIdentifierRequest);
    }

    /**
     * Reads dunsIdentifier, the same field as create_DUNS_1_identifier, so one value can be sent
     * under scheme code "01" for ASC_X12 and "1" for the EDIFACT group.
     */
    private void create_Duns_01_identifier(BusinessEntityProcessContext businessEntityProcessContext,
                                           TpmObjectDetails businessEntity,
                                           TypeSystem typeSystem) {
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();
        CreateIdentifierRequest createIdentifierRequest = new CreateIdentifierRequest();
        createIdentifierRequest.setAlias(String.format("%s Duns 01 : %s %s", typeSystem.getId(), request.getName(), request.getCountryName()));
        createIdentifierRequest.setTypeSystemId(typeSystem.getId());
        createIdentifierRequest.setIdentifierId(
                StringUtils.isNotEmpty(request.getDunsIdentifier()) ? request.getDunsIdentifier() : getDefaultDummyIdentifier(request)
        );
        createIdentifierRequest.setSchemeName("Duns (Dun & Bradstreet)");
        createIdentifierRequest.setSchemeCode("01");

        businessEntityClient.createIdentifier(businessEntityProcessContext, businessEntity, createIdentifierRequest);
    }

    /**
     * Called for ASC_X12 and every EDIFACT-group type system, so a company profile can get several
     * ZZ identifiers with the same mutuallyDefinedIdentifier value but different aliases and type
     * system ids.
     */
    private void create_MutuallyDefined_ZZ_identifier(BusinessEntityProcessContext businessEntityProcessContext,
                                                      TpmObjectDetails businessEntity,
                                                      TypeSystem typeSystem) {
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();
        CreateIdentifierRequest createIdentifierRequest = new CreateIdentifierRequest();
        createIdentifierRequest.setAlias(String.format("%s Mutually Defined ZZ : %s %s", typeSystem.getId(), request.getName(), request.getCountryName()));
        createIdentifierRequest.setTypeSystemId(typeSystem.getId());
        createIdentifierRequest.setIdentifierId(
                StringUtils.isNotEmpty(request.getMutuallyDefinedIdentifier()) ? request.getMutuallyDefinedIdentifier() : getDefaultDummyIdentifier(request)
        );
        createIdentifierRequest.setSchemeName("Mutually Defined");
        createIdentifierRequest.setSchemeCode("ZZ");

        businessEntityClient.createIdentifier(businessEntityProcessContext, businessEntity, createIdentifierRequest);
    }

    /**
     * Reads gs1GlnIdentifier, the field also used by the GLN 07 and GS1 GS1 identifiers, so one
     * request value feeds three schemes.
     */
    private void create_GS1_14_identifier(BusinessEntityProcessContext businessEntityProcessContext,
                                          TpmObjectDetails businessEntity,
                                          TypeSystem typeSystem) {
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();
        CreateIdentifierRequest createIdentifierRequest = new CreateIdentifierRequest();
        createIdentifierRequest.setAlias(String.format("%s GS1 14 : %s %s", typeSystem.getId(), request.getName(), request.getCountryName()));
        createIdentifierRequest.setTypeSystemId(typeSystem.getId());
        createIdentifierRequest.setIdentifierId(
                StringUtils.isNotEmpty(request.getGs1GlnIdentifier()) ? request.getGs1GlnIdentifier() : getDefaultDummyIdentifier(request)
        );
        createIdentifierRequest.setSchemeName("GS1");
        createIdentifierRequest.setSchemeCode("14");

        businessEntityClient.createIdentifier(businessEntityProcessContext, businessEntity, createIdentifierRequest);
    }

    /**
     * Used only for ODETTE_EDIFACT; the value comes from odetteIdentifier.
     */
    private void create_ODETTE_59_identifier(BusinessEntityProcessContext businessEntityProcessContext,
                                             TpmObjectDetails businessEntity,
                                             TypeSystem typeSystem) {
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();
        CreateIdentifierRequest createIdentifierRequest = new CreateIdentifierRequest();
        createIdentifierRequest.setAlias(String.format("%s ODETTE 59 : %s %s", typeSystem.getId(), request.getName(), request.getCountryName()));
        createIdentifierRequest.setTypeSystemId(typeSystem.getId());
        createIdentifierRequest.setIdentifierId(
                StringUtils.isNotEmpty(request.getOdetteIdentifier()) ? request.getOdetteIdentifier() : getDefaultDummyIdentifier(request)
        );
        createIdentifierRequest.setSchemeName("ODETTE (Organization for Data Exchange through Tele- Transmission in Europe)");
        createIdentifierRequest.setSchemeCode("59");

        businessEntityClient.createIdentifier(businessEntityProcessContext, businessEntity, createIdentifierRequest);
    }

    /**
     * Used by the EDIFACT group; its scheme code is "1", while the ASC_X12 Duns identifier uses
     * "01".
     */
    private void create_DUNS_1_identifier(BusinessEntityProcessContext businessEntityProcessContext,
                                          TpmObjectDetails businessEntity,
                                          TypeSystem typeSystem) {
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();
        CreateIdentifierRequest createIdentifierRequest = new CreateIdentifierRequest();
        createIdentifierRequest.setAlias(String.format("%s DUNS 1 : %s %s", typeSystem.getId(), request.getName(), request.getCountryName()));
        createIdentifierRequest.setTypeSystemId(typeSystem.getId());
        createIdentifierRequest.setIdentifierId(
                StringUtils.isNotEmpty(request.getDunsIdentifier()) ? request.getDunsIdentifier() : getDefaultDummyIdentifier(request)
        );
        createIdentifierRequest.setSchemeName("DUNS (Data Universal Numbering System)");
        createIdentifierRequest.setSchemeCode("1");

        businessEntityClient.createIdentifier(businessEntityProcessContext, businessEntity, createIdentifierRequest);
    }

    /**
     * Used only for GS1_XML; scheme name and code are both "GS1".
     */
    private void create_GS1_GS1_identifier(BusinessEntityProcessContext businessEntityProcessContext,
                                           TpmObjectDetails businessEntity,
                                           TypeSystem typeSystem) {
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();
        CreateIdentifierRequest createIdentifierRequest = new CreateIdentifierRequest();
        createIdentifierRequest.setAlias(String.format("%s GS1 GS1 : %s %s", typeSystem.getId(), request.getName(), request.getCountryName()));
        createIdentifierRequest.setTypeSystemId(typeSystem.getId());
        createIdentifierRequest.setIdentifierId(
                StringUtils.isNotEmpty(request.getGs1GlnIdentifier()) ? request.getGs1GlnIdentifier() : getDefaultDummyIdentifier(request)
        );
        createIdentifierRequest.setSchemeName("GS1");
        createIdentifierRequest.setSchemeCode("GS1");

        businessEntityClient.createIdentifier(businessEntityProcessContext, businessEntity, createIdentifierRequest);
    }

    /**
     * Used only for TRADACOMS; the value comes from naIdentifier, and scheme name and code are
     * both "N/A".
     */
    private void create_NA_NA_identifier(BusinessEntityProcessContext businessEntityProcessContext,
                                         TpmObjectDetails businessEntity,
                                         TypeSystem typeSystem) {
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();
        CreateIdentifierRequest createIdentifierRequest = new CreateIdentifierRequest();
        createIdentifierRequest.setAlias(String.format("%s NA NA : %s %s", typeSystem.getId(), request.getName(), request.getCountryName()));
        createIdentifierRequest.setTypeSystemId(typeSystem.getId());
        createIdentifierRequest.setIdentifierId(
                StringUtils.isNotEmpty(request.getNaIdentifier()) ? request.getNaIdentifier() : getDefaultDummyIdentifier(request)
        );
        createIdentifierRequest.setSchemeName("N/A");
        createIdentifierRequest.setSchemeCode("N/A");

        businessEntityClient.createIdentifier(businessEntityProcessContext, businessEntity, createIdentifierRequest);
    }

    /**
     * The alias prefix and type system id are literals here. Example: name "North Hub" and country
     * "Norway" give alias "SAP_IDoc NA : North Hub Norway".
     */
    private void create_SAPIDoc_NA_identifier(BusinessEntityProcessContext businessEntityProcessContext,
                                              TpmObjectDetails businessEntity) {
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();
        CreateIdentifierRequest createIdentifierRequest = new CreateIdentifierRequest();
        createIdentifierRequest.setAlias(String.format("SAP_IDoc NA : %s %s", request.getName(), request.getCountryName()));
        createIdentifierRequest.setTypeSystemId("SAP_IDoc");
        createIdentifierRequest.setIdentifierId(
                StringUtils.isNotEmpty(request.getSapIdentifier()) ? request.getSapIdentifier() : getDefaultDummyIdentifier(request)
        );
        createIdentifierRequest.setSchemeName("N/A");
        createIdentifierRequest.setSchemeCode("N/A");

        businessEntityClient.createIdentifier(businessEntityProcessContext, businessEntity, createIdentifierRequest);
    }

    /**
     * Same as the SAP_IDoc identifier apart from the literal type system id and alias prefix.
     */
    private void create_SAP_S4HANA_Cloud_SOA_NA_identifier(BusinessEntityProcessContext businessEntityProcessContext,
                                                           TpmObjectDetails businessEntity) {
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();
        CreateIdentifierRequest createIdentifierRequest = new CreateIdentifierRequest();
        createIdentifierRequest.setAlias(String.format("SAP_S4HANA_Cloud_SOA NA : %s %s", request.getName(), request.getCountryName()));
        createIdentifierRequest.setTypeSystemId("SAP_S4HANA_Cloud_SOA");
        createIdentifierRequest.setIdentifierId(
                StringUtils.isNotEmpty(request.getSapIdentifier()) ? request.getSapIdentifier() : getDefaultDummyIdentifier(request)
        );
        createIdentifierRequest.setSchemeName("N/A");
        createIdentifierRequest.setSchemeCode("N/A");

        businessEntityClient.createIdentifier(businessEntityProcessContext, businessEntity, createIdentifierRequest);
    }

    /**
     * Same again, with its own literal type system id and alias prefix.
     */
    private void create_SAP_S4HANA_OnPremise_SOA_NA_identifier(BusinessEntityProcessContext businessEntityProcessContext,
                                                               TpmObjectDetails businessEntity) {
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();
        CreateIdentifierRequest createIdentifierRequest = new CreateIdentifierRequest();
        createIdentifierRequest.setAlias(String.format("SAP_S4HANA_OnPremise_SOA NA : %s %s", request.getName(), request.getCountryName()));
        createIdentifierRequest.setTypeSystemId("SAP_S4HANA_OnPremise_SOA");
        createIdentifierRequest.setIdentifierId(
                StringUtils.isNotEmpty(request.getSapIdentifier()) ? request.getSapIdentifier() : getDefaultDummyIdentifier(request)
        );
        createIdentifierRequest.setSchemeName("N/A");
        createIdentifierRequest.setSchemeCode("N/A");

        businessEntityClient.createIdentifier(businessEntityProcessContext, businessEntity, createIdentifierRequest);
    }

    /**
     * Gives "dummy " followed by the short name, e.g. "NH" becomes "dummy NH", so every fallback
     * identifier of one entity has the same value across schemes. Fallback values differ between
     * entities only where short names differ, which validateBusinessEntityUniqueness checks; a
     * null short name gives "dummy null".
     */
    private String getDefaultDummyIdentifier(CreateBusinessEntityWithComponentsRequest request) {
        return String.format("dummy %s", request.getShortName());
    }
}
