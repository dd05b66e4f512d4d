/*
 * Builds TrackedObject records for the CLOUD_TPM registry from TPM metadata and from integration
 * advisory versions. createTpmTrackedObject fills the common identity, version, audit and agent
 * fields, then runs type-specific branches that refine names and version IDs and copy details into
 * the additional data. The agreement branch delegates to refreshAgreementSpecificAdditionalData,
 * and the reference branch delegates to setLinksToTrackedObject. createB2BScenarioTrackedObject
 * wraps the general builder and re-points the scenario at a given agreement version. The branches
 * share one additional-data object, read through getDeserializedAdditionalData, so their order
 * matters: the scenario branch must set the activated flag before the reference branch reads it,
 * and serializeAdditionalData runs after the writes it covers.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.AgreementLifeCycleMetadata;
import com.garravan.integration.tpm.entity.AgreementMetadata;
import com.garravan.integration.tpm.entity.AgreementTemplateMetadata;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.integration.tpm.entity.integrationadvisory.IntegrationAdvisoryObject;
import com.garravan.integration.tpm.entity.integrationadvisory.IntegrationAdvisoryObjectVersion;
import com.garravan.integration.tpm.entity.integrationadvisory.MagVersion;
import com.garravan.integration.tpm.entity.integrationadvisory.MigVersion;
import com.garravan.integration.tpm.entity.trading.verbose.Address;
import com.garravan.integration.tpm.entity.trading.verbose.ProfileDto;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectsFactory;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.PayloadDownloadResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObject.AdditionalData.LinkToTrackedObjectByName;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.util.TpmUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Every member is static; setSystemIdToAdditionalData is not declared here and comes from the
 * TrackedObjectsFactory superclass.
 */
public class CloudTpmTrackedObjectsFactory extends TrackedObjectsFactory {

    // extracts the "TargetAddress" values from the agreement payload
    private static final Pattern TARGET_ADDRESS_PATTERN =
        java.util.regex.Pattern.compile("\"TargetAddress\"\\s*:\\s*\"([^\"]+)\"");

    /**
     * Passes a freshly generated random UUID as the group ID, so each call puts its object in a
     * group of its own; use the three-argument overload to group several objects together.
     */
    public static TrackedObject createTpmTrackedObject(TpmObjectMetadata tpmObjectMetadata, Agent agent) {
        return createTpmTrackedObject(tpmObjectMetadata, agent, UUID.randomUUID().toString());
    }


    /**
     * Non-advisory objects follow one sequence: common fields, then type branches, then reference
     * links, then a blob store entry built from the payload. Advisory objects return early, after
     * their status is serialized, so they get no links and no payload entry.
     */
    public static TrackedObject createTpmTrackedObject(TpmObjectMetadata tpmObjectMetadata, Agent agent, String groupId) {
        TrackedObject trackedObject = new TrackedObject();
        setSystemIdToAdditionalData(trackedObject, agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(groupId);
        trackedObject.setRegistryType(RegistryType.CLOUD_TPM);

        // Name and external ID both start as the object ID; the advisory, agreement template and
        // agreement branches below overwrite them.
        trackedObject.setName(tpmObjectMetadata.getObjectId());
        trackedObject.setExternalId(tpmObjectMetadata.getObjectId());
        trackedObject.setVersion(tpmObjectMetadata.getVersion());
        trackedObject.setDisplayedName(tpmObjectMetadata.getDisplayedName());

        // The mapping works only while every TpmObjectType constant has a TrackedObjectType
        // constant of the same name; a missing name makes valueOf throw IllegalArgumentException.
        trackedObject.setObjectType(TrackedObjectType.valueOf(tpmObjectMetadata.getTpmObjectType().name()));
        // Administrative data is read here and below without a null check, so the metadata must
        // carry it.
        trackedObject.setChangeBy(tpmObjectMetadata.getAdministrativeData().getModifiedBy());

        // The creation date is the moment this object is built, while the last change date comes
        // from the source system's modification time.
        trackedObject.setCreationDate(new Date());
        trackedObject.setLastChangeDate(tpmObjectMetadata.getAdministrativeData().getModifiedAt());

        trackedObject.getDeserializedAdditionalData().setTpmObjectCreatedBy(
            tpmObjectMetadata.getAdministrativeData().getCreatedBy()
        );
        trackedObject.getDeserializedAdditionalData().setTpmObjectCreatedAt(
            tpmObjectMetadata.getAdministrativeData().getCreatedAt()
        );

        // The cast below assumes that every advisory object type is backed by an
        // IntegrationAdvisoryObject instance.
        if (TrackedObjectType.isIntegrationAdvisoryObject(trackedObject.getObjectType())) {
            // A wrong runtime type fails here with ClassCastException.
            IntegrationAdvisoryObject integrationAdvisoryObject = (IntegrationAdvisoryObject) tpmObjectMetadata;
            // The name becomes the import correlation group ID while the external ID stays the
            // object ID, so name and external ID differ for advisory objects.
            trackedObject.setName(integrationAdvisoryObject.getImportCorrelationGroupId());
            trackedObject.setExternalVersionId(integrationAdvisoryObject.getVersionId());
            trackedObject.setCorrelationExternalId(integrationAdvisoryObject.getImportCorrelationGroupId());
            trackedObject.setCorrelationExternalVersionId(integrationAdvisoryObject.getImportCorrelationObjectId());

            trackedObject.getDeserializedAdditionalData().setIntegrationAdvisoryObjectStatus(integrationAdvisoryObject.getStatus());

            // Serialization has to happen here because the return below skips the later branches,
            // including the link step that would otherwise serialize.
            trackedObject.serializeAdditionalData();

            return trackedObject;
        }

        // Templates are identified by their version group ID, so every version of one template
        // shares a name and external ID, while externalVersionId holds the specific version's
        // object ID.
        if (TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE.equals(trackedObject.getObjectType())) {
            AgreementTemplateMetadata agreementTemplateMetadata = (AgreementTemplateMetadata) tpmObjectMetadata;
            trackedObject.getDeserializedAdditionalData()
                .setB2bScenarioDetailsId(agreementTemplateMetadata.getB2bScenarioDetailsId());
            trackedObject.getDeserializedAdditionalData()
                .setVersionNumber(agreementTemplateMetadata.getVersionNumber());
            // This replaces the last change date set from the top-level administrative data with
            // the date from the resolved latest administrative data.
            AdministrativeData resolvedAdministrativeData = agreementTemplateMetadata.resolveLatestAdministrativeData();
            trackedObject.setLastChangeDate(resolvedAdministrativeData.getModifiedAt());
            trackedObject.setExternalId(agreementTemplateMetadata.getVersionGroupId());
            trackedObject.setName(agreementTemplateMetadata.getVersionGroupId());
            trackedObject.setExternalVersionId(agreementTemplateMetadata.getObjectId());
        }

        // The scenario's externalVersionId combines its own agreement version ID with its object
        // ID, so the same scenario under two agreement versions gets two distinct version IDs.
        if (TrackedObjectType.CLOUD_B2B_SCENARIO.equals(trackedObject.getObjectType())) {
            B2BScenarioMetadata b2BScenarioMetadata = (B2BScenarioMetadata) tpmObjectMetadata;
            trackedObject.setExternalVersionId(
                TpmUtils.buildB2BScenarioExternalVersionId(b2BScenarioMetadata.getAgreementVersionId(), b2BScenarioMetadata.getObjectId())
            );
            trackedObject.getDeserializedAdditionalData()
                .setB2bScenarioDetailsId(b2BScenarioMetadata.getB2bScenarioDetailsId());
            trackedObject.getDeserializedAdditionalData()
                .setCloudAgreementId(b2BScenarioMetadata.getAgreementId());
            trackedObject.getDeserializedAdditionalData()
                .setCustomMappingIFlowUrl(b2BScenarioMetadata.getCustomMappingIFlowUrl());
            trackedObject.getDeserializedAdditionalData()
                .setPreIFlowUrl(b2BScenarioMetadata.getPreIFlowUrl());
            trackedObject.getDeserializedAdditionalData()
                .setPostIFlowUrl(b2BScenarioMetadata.getPostIFlowUrl());
            trackedObject.getDeserializedAdditionalData()
                .setSenderMig(b2BScenarioMetadata.getSenderMigMetadata());
            trackedObject.getDeserializedAdditionalData()
                .setReceiverMig(b2BScenarioMetadata.getReceiverMigMetadata());
            trackedObject.getDeserializedAdditionalData()
                .setMag(b2BScenarioMetadata.getMagMetadata());
            trackedObject.getDeserializedAdditionalData()
                .setSenderCommunicationChannel(b2BScenarioMetadata.getSenderCommunicationChannelMetadata());
            trackedObject.getDeserializedAdditionalData()
                .setReceiverCommunicationChannel(b2BScenarioMetadata.getReceiverCommunicationChannelMetadata());
            trackedObject.getDeserializedAdditionalData()
                .setSenderSystemPurpose(b2BScenarioMetadata.getSenderSystemPurpose());
            trackedObject.getDeserializedAdditionalData()
                .setReceiverSystemPurpose(b2BScenarioMetadata.getReceiverSystemPurpose());
            trackedObject.getDeserializedAdditionalData()
                .setSenderPayloadArchived(b2BScenarioMetadata.isSenderPayloadArchived());
            trackedObject.getDeserializedAdditionalData()
                .setReceiverPayloadArchived(b2BScenarioMetadata.isReceiverPayloadArchived());
            trackedObject.getDeserializedAdditionalData()
                .setB2bScenarioDirection(b2BScenarioMetadata.getDirection());
            trackedObject.getDeserializedAdditionalData()
                .setInitiator(b2BScenarioMetadata.getInitiator());
            trackedObject.getDeserializedAdditionalData()
                .setReactor(b2BScenarioMetadata.getReactor());
            // The activated flag set here is read again by
            // dropPartnerDirectoryReferencesForInactiveScenarioVersion during the reference step,
            // so this branch has to run before that step.
            trackedObject.getDeserializedAdditionalData()
                .setActivated(b2BScenarioMetadata.isActivated());
            trackedObject.getDeserializedAdditionalData()
                .setUpdateStatus(b2BScenarioMetadata.getUpdateStatus());
            trackedObject.getDeserializedAdditionalData()
                .setSenderTypeSystem(b2BScenarioMetadata.getSenderInterchangeTypeSystem());
            trackedObject.getDeserializedAdditionalData()
                .setSenderTypeSystemVersion(b2BScenarioMetadata.getSenderInterchangeTypeSystemVersion());
            trackedObject.getDeserializedAdditionalData()
                .setReceiverTypeSystem(b2BScenarioMetadata.getReceiverInterchangeTypeSystem());
            trackedObject.getDeserializedAdditionalData()
                .setReceiverTypeSystemVersion(b2BScenarioMetadata.getReceiverInterchangeTypeSystemVersion());
            trackedObject.serializeAdditionalData();
        }

        // Links are built only for company profiles, agreement templates, agreements and
        // scenarios, and only when references exist. CollectionUtils.isNotEmpty treats null as
        // empty, so null or empty references leave the link set untouched.
        if (CollectionUtils.isNotEmpty(tpmObjectMetadata.getTpmObjectReferences())
            && Arrays.asList(
            TrackedObjectType.CLOUD_COMPANY_PROFILE,
            TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE,
            TrackedObjectType.CLOUD_AGREEMENT,
            TrackedObjectType.CLOUD_B2B_SCENARIO
        )
            .contains(trackedObject.getObjectType())) {
            // For scenarios, PD_PARTNER references are removed when the version is not activated.
            // Example: two references, one PD_PARTNER and one of another type, on an inactive
            // scenario yield a single link.
            List<TpmObjectReference> referencesToLink =
                TrackedObjectType.CLOUD_B2B_SCENARIO.equals(trackedObject.getObjectType())
                    ? dropPartnerDirectoryReferencesForInactiveScenarioVersion(tpmObjectMetadata.getTpmObjectReferences(), trackedObject)
                    : tpmObjectMetadata.getTpmObjectReferences();
            setLinksToTrackedObject(referencesToLink, trackedObject);
        }

        // Agreements follow the template pattern: the version group ID is used for name and
        // external ID, and the object ID is used for externalVersionId. The agreement fields are
        // then refreshed and serialized.
        if (TrackedObjectType.CLOUD_AGREEMENT.equals(trackedObject.getObjectType())) {
            AgreementMetadata agreementMetadata = (AgreementMetadata) tpmObjectMetadata;
            trackedObject.setExternalId(agreementMetadata.getVersionGroupId());
            trackedObject.setName(agreementMetadata.getVersionGroupId());
            trackedObject.setExternalVersionId(agreementMetadata.getObjectId());
            refreshAgreementSpecificAdditionalData(trackedObject, agreementMetadata);
            trackedObject.serializeAdditionalData();
        }

        // The cast and the getArtifactProperties dereference below require every business entity
        // type to be backed by a TpmBusinessEntity with non-null artifact properties.
        if (TrackedObjectType.getTpmBusinessEntityObjectTypes().contains(trackedObject.getObjectType())) {
            TpmBusinessEntity tpmBusinessEntity = (TpmBusinessEntity) tpmObjectMetadata;
            trackedObject.getDeserializedAdditionalData().setTpmBusinessEntityUrl(
                tpmBusinessEntity.getArtifactProperties().getWebURL()
            );
            trackedObject.getDeserializedAdditionalData().setTpmBusinessEntityShortName(
                tpmBusinessEntity.getArtifactProperties().getShortName()
            );
            trackedObject.getDeserializedAdditionalData().setTpmBusinessEntityCertificateStatus(
                tpmBusinessEntity.getCertificateStatus()
            );
            trackedObject.getDeserializedAdditionalData().setParentCompanyId(
                tpmBusinessEntity.getParentId()
            );
        }

        // The payload string is encoded as UTF-8 and must not be null. The tracked object keeps
        // both the entry itself and the value of its ID.
        BlobStoreEntry payloadEntry = createBlobStoreEntry(tpmObjectMetadata.getPayload().getBytes(StandardCharsets.UTF_8), agent.getOrganizationId());
        trackedObject.setPayloadId(payloadEntry.getId());
        trackedObject.setPayloadEntry(payloadEntry);

        return trackedObject;
    }

    /**
     * Builds the tracked object for a B2B scenario under the given agreement version. The
     * {@code externalVersionId} is built via {@link TpmUtils#buildB2BScenarioExternalVersionId}
     * from the agreement version ID and the scenario ID, and the agreement version ID and
     * version number are stored in {@code additionalData}.
     */
    public static TrackedObject createB2BScenarioTrackedObject(
        B2BScenarioMetadata b2BScenarioMetadata,
        Agent agent,
        String groupId,
        AgreementMetadata agreementVersion
    ) {
        // This starts from the general builder, whose scenario branch has already derived a
        // version ID from the scenario's own agreement version. The lines below replace that
        // version ID and the version with values from the given agreement version.
        TrackedObject trackedObject = createTpmTrackedObject(b2BScenarioMetadata, agent, groupId);
        trackedObject.setExternalVersionId(
            TpmUtils.buildB2BScenarioExternalVersionId(agreementVersion.getObjectId(), b2BScenarioMetadata.getObjectId())
        );
        // The version is taken from the agreement version, so the version of a scenario tracked
        // object follows the agreement it was read under.
        trackedObject.setVersion(agreementVersion.getVersion());
        TrackedObject.AdditionalData additionalData = trackedObject.getDeserializedAdditionalData();
        additionalData.setCloudAgreementVersionId(agreementVersion.getObjectId());
        additionalData.setVersionNumber(agreementVersion.getVersionNumber());
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    /**
     * This builds the tracked object directly from an advisory version rather than from
     * TpmObjectMetadata. If the version's type has no entry in the type map, the object type stays
     * null and neither the MIG nor the MAG branch runs.
     */
    public static TrackedObject createIntegrationAdvisoryTrackedObject(IntegrationAdvisoryObjectVersion version, String groupId, Agent agent) {
        TrackedObjectType trackedObjectType = CloudTpmTrackedObjectConstants.TPM_OBJECT_TYPE_TO_TRACKED_OBJECT_TYPE.get(version.getObjectType());

        TrackedObject trackedObject = new TrackedObject();
        setSystemIdToAdditionalData(trackedObject, agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(groupId);
        trackedObject.setRegistryType(RegistryType.CLOUD_TPM);

        // As in createTpmTrackedObject, the name is the import correlation group ID, while the
        // external ID is the version's object ID.
        trackedObject.setName(version.getImportCorrelationGroupId());

        trackedObject.setCorrelationExternalId(version.getImportCorrelationGroupId());
        trackedObject.setCorrelationExternalVersionId(version.getImportCorrelationObjectId());

        trackedObject.setExternalId(version.getObjectId());
        trackedObject.setVersion(version.getVersion());

        trackedObject.setDisplayedName(version.getName());

        trackedObject.setObjectType(trackedObjectType);
        trackedObject.setChangeBy(version.getModifiedBy());

        trackedObject.setCreationDate(new Date());
        trackedObject.setLastChangeDate(version.getModifiedDate());

        trackedObject.setExternalVersionId(version.getVersionId());

        trackedObject.getDeserializedAdditionalData().setIntegrationAdvisoryObjectStatus(version.getStatus());

        // For MIGs, the type system name and version come from the message template, which must be
        // non-null.
        if (trackedObjectType == TrackedObjectType.CLOUD_MIG) {
            MigVersion migVersion = (MigVersion) version;
            trackedObject.getDeserializedAdditionalData().setMigTypeSystem(migVersion.getMessageTemplate().getTypeSystemName());
            trackedObject.getDeserializedAdditionalData().setMigTypeSystemVersion(migVersion.getMessageTemplate().getTypeSystemVersion());
        }

        if (trackedObjectType == TrackedObjectType.CLOUD_MAG) {
            MagVersion magVersion = (MagVersion) version;
            // Links are collected before the ID fields below are copied, and each link's owner is
            // whatever getId returns on this tracked object at this point.
            Set<LinkToTrackedObjectByName> links = collectMagVersionReferences(magVersion, trackedObject.getId());
            trackedObject.getDeserializedAdditionalData().setSourceMigVersionId(magVersion.getSourceMigVersionId());
            trackedObject.getDeserializedAdditionalData().setTargetMigVersionId(magVersion.getTargetMigVersionId());
            trackedObject.getDeserializedAdditionalData().setBaseMagVersionId(magVersion.getBaseMagVersionId());
            trackedObject.getDeserializedAdditionalData().setMagMappingType(magVersion.getMagMappingType());
            trackedObject.getDeserializedAdditionalData().setLinkedTrackedObjectNames(links);
        }

        trackedObject.serializeAdditionalData();

        return trackedObject;
    }

    /**
     * Builds at most three links, one per non-null ID: source MIG, target MIG and base MAG. The
     * name is null, so these links identify their targets by version ID and type only. Example: a
     * MAG with source and target MIG IDs but no base MAG yields two CLOUD_MIG links.
     */
    public static Set<LinkToTrackedObjectByName> collectMagVersionReferences(MagVersion magVersion, String trackedObjectId) {
        Set<LinkToTrackedObjectByName> links = new HashSet<>();

        if (magVersion.getSourceMigVersionId() != null) {
            LinkToTrackedObjectByName linkToTrackedObjectByName = new LinkToTrackedObjectByName();
            linkToTrackedObjectByName.setName(null);
            linkToTrackedObjectByName.setVersionId(magVersion.getSourceMigVersionId());
            linkToTrackedObjectByName.setOwnerTrackedObjectId(trackedObjectId);
            linkToTrackedObjectByName.setObjectType(TrackedObjectType.CLOUD_MIG);
            links.add(linkToTrackedObjectByName);
        }
        if (magVersion.getTargetMigVersionId() != null) {
            LinkToTrackedObjectByName linkToTrackedObjectByName = new LinkToTrackedObjectByName();
            linkToTrackedObjectByName.setName(null);
            linkToTrackedObjectByName.setVersionId(magVersion.getTargetMigVersionId());
            linkToTrackedObjectByName.setOwnerTrackedObjectId(trackedObjectId);
            linkToTrackedObjectByName.setObjectType(TrackedObjectType.CLOUD_MIG);
            links.add(linkToTrackedObjectByName);
        }
        if (magVersion.getBaseMagVersionId() != null) {
            LinkToTrackedObjectByName linkToTrackedObjectByName = new LinkToTrackedObjectByName();
            linkToTrackedObjectByName.setName(null);
            linkToTrackedObjectByName.setVersionId(magVersion.getBaseMagVersionId());
            linkToTrackedObjectByName.setOwnerTrackedObjectId(trackedObjectId);
            linkToTrackedObjectByName.setObjectType(TrackedObjectType.CLOUD_MAG);
            links.add(linkToTrackedObjectByName);
        }

        return links;
    }

    /**
     * Extracts the agreement-only fields out of {@link AgreementMetadata} and copies them onto
     * the persistence-level {@link TrackedObject.AdditionalData}: distinct target addresses
     * harvested from the agreement payload (regex), the activation/update-status flags from the
     * lifecycle metadata, the {@code b2bScenarioDetailsId}, the version number and the version
     * notes. Pure projection - does not touch any other tracked-object field.
     */
    public static void refreshAgreementSpecificAdditionalData(TrackedObject trackedObject, AgreementMetadata agreementMetadata) {
        // This reads and writes the additional data in place but never serializes it; callers such
        // as createTpmTrackedObject must call serializeAdditionalData afterwards.
        TrackedObject.AdditionalData additionalData = trackedObject.getDeserializedAdditionalData();

        // The LinkedHashSet removes duplicates and keeps the order of first appearance. Example: a
        // payload with target addresses A, B, A in that order gives [A, B]; a payload with none
        // gives an empty set.
        Set<String> targetAddresses = new LinkedHashSet<>();
        // The payload must be non-null, because Pattern.matcher throws NullPointerException on
        // null input.
        java.util.regex.Matcher matcher = TARGET_ADDRESS_PATTERN.matcher(agreementMetadata.getPayload());
        while (matcher.find()) {
            targetAddresses.add(matcher.group(1));
        }
        additionalData.setTargetAddresses(targetAddresses);

        AgreementLifeCycleMetadata agreementLifeCycleMetadata = agreementMetadata.getAgreementLifeCycleMetadata();
        // Without lifecycle metadata, the agreement is recorded as not activated with update
        // status "NONE".
        if (agreementLifeCycleMetadata != null) {
            additionalData.setActivated(agreementLifeCycleMetadata.isActivated());
            additionalData.setUpdateStatus(agreementLifeCycleMetadata.getUpdatedStatus());
        } else {
            additionalData.setActivated(false);
            additionalData.setUpdateStatus("NONE");
        }

        additionalData.setB2bScenarioDetailsId(agreementMetadata.getB2bScenarioDetailsId());
        additionalData.setVersionNumber(agreementMetadata.getVersionNumber());

        additionalData.setAgreementVersionNotes(agreementMetadata.getVersionNotes());
    }

    /**
     * Returns null when the profile, address or country code is missing or the code is empty.
     * Otherwise it returns the English display name for the code; for example, "DE" gives
     * "Germany".
     */
    public static String resolveCountry(ProfileDto profile) {
        String countryCode = Optional.ofNullable(profile).map(ProfileDto::getAddress).map(Address::getCountryCode).orElse(null);
        if (StringUtils.isEmpty(countryCode)) {
            return null;
        }
        Locale locale = new Locale("", countryCode);
        return locale.getDisplayCountry(Locale.ENGLISH);
    }

    /**
     * Maps each reference to one link and replaces any link set already in the additional data,
     * then serializes. A reference type missing from the type map gives a link with a null object
     * type.
     */
    public static void setLinksToTrackedObject(List<TpmObjectReference> tpmObjectReferences, TrackedObject trackedObject) {
        Set<LinkToTrackedObjectByName> links = new HashSet<>();

        for (TpmObjectReference tpmObjectReference : tpmObjectReferences) {
            LinkToTrackedObjectByName link = createLinkToTrackedObject(
                tpmObjectReference,
                trackedObject,
                CloudTpmTrackedObjectConstants.TPM_OBJECT_TYPE_TO_TRACKED_OBJECT_TYPE.get(tpmObjectReference.getTpmObjectType())
            );
            links.add(link);
        }
        trackedObject.getDeserializedAdditionalData().setLinkedTrackedObjectNames(links);
        trackedObject.serializeAdditionalData();
    }

    /**
     * The link's name is the referenced object ID, its version ID is the referenced version ID,
     * and its owner is the current ID of the given tracked object.
     */
    private static LinkToTrackedObjectByName createLinkToTrackedObject(
        TpmObjectReference tpmObjectReference,
        TrackedObject trackedObject,
        TrackedObjectType trackedObjectType
    ) {
        LinkToTrackedObjectByName linkToTrackedObjectByName = new LinkToTrackedObjectByName();
        linkToTrackedObjectByName.setName(tpmObjectReference.getObjectId());
        linkToTrackedObjectByName.setVersionId(tpmObjectReference.getObjectVersionId());
        linkToTrackedObjectByName.setOwnerTrackedObjectId(trackedObject.getId());
        linkToTrackedObjectByName.setObjectType(trackedObjectType);
        return linkToTrackedObjectByName;
    }

    /**
     * A plain holder that pairs the raw payload text with its download time.
     */
    protected static PayloadDownloadResult createPayloadDownloadResult(String rawPayload, long downloadTime) {
        PayloadDownloadResult payloadDownloadResult = new PayloadDownloadResult();
        payloadDownloadResult.setRawPayload(rawPayload);
        payloadDownloadResult.setDownloadTime(downloadTime);

        return payloadDownloadResult;
    }

    /**
     * The entry is tagged as a tracked-object payload and dated with the current time; no ID is
     * assigned in this method.
     */
    protected static BlobStoreEntry createBlobStoreEntry(byte[] payload, String organizationId) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);

        payloadEntry.setCreationDate(new Date());
        return payloadEntry;
    }

    /**
     * Drops {@code PD_PARTNER} references when the scenario version is not activated; for
     * activated scenarios the references are returned unchanged.
     */
    private static List<TpmObjectReference> dropPartnerDirectoryReferencesForInactiveScenarioVersion(
        List<TpmObjectReference> tpmObjectReferences,
        TrackedObject scenarioTrackedObject
    ) {
        // The activated flag is read from the tracked object's additional data, not from the
        // references. An activated scenario gets back the same list instance, while an inactive
        // one gets a new, unmodifiable list from Stream.toList.
        if (scenarioTrackedObject.getDeserializedAdditionalData().isActivated()) {
            return tpmObjectReferences;
        }
        return tpmObjectReferences.stream()
            .filter(reference -> reference.getTpmObjectType() != com.garravan.integration.tpm.enumtypes.TpmObjectType.PD_PARTNER)
            .toList();
    }

}
