/*
 * Builds tracked objects for partner directory entities: parameters, alternative partners and
 * partners, plus the blob store entries that carry their payloads. Each builder fills the same
 * base fields (organization and agent from the agent, a fresh random group id, the
 * partner-directory registry type) and then adds type-specific data. Non-binary parameters store
 * their value as UTF-8 bytes, and alternative partners store a JSON serialization. Binary
 * parameters only record their content type on the tracked object; their payload entry is built
 * separately by createBlobStoreEntryForBinaryParam.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory;

import com.garravan.integration.cpi.entity.partner_directory.AlternativePartner;
import com.garravan.integration.cpi.entity.partner_directory.Partner;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectsFactory;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.PayloadDownloadResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.json.JsonMapper;

public class PartnerDirectoryTrackedObjectsFactory extends TrackedObjectsFactory {

    /**
     * Content types whose values are stored as raw UTF-8 bytes; every other content type is
     * treated as MIME Base64 and decoded.
     */
    public static final List<String> CONTENT_TYPES_WITHOUT_COMPRESSION = ImmutableList.of("zip", "gz", "zlib", "crt");

    /**
     * Properties are written in Jackson's default order rather than sorted alphabetically, so the
     * payload layout follows the class's property order.
     */
    private static final JsonMapper ALTERNATIVE_PARTNER_PAYLOAD_MAPPER = JsonMapper.builder()
        .disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
        // Always write Date as epoch millis
        .enable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
        .build();

    /**
     * Maps a content type to the extension stored on the blob entry; "text" becomes "txt", and a
     * type not listed here yields a null extension.
     */
    private static final Map<String, String> CONTENT_TYPE_TO_EXTENSION = ImmutableMap.<String, String>builder()
        .put("xml", "xml")
        .put("xsl", "xsl")
        .put("xsd", "xsd")
        .put("json", "json")
        .put("text", "txt")
        .put("zip", "zip")
        .put("gz", "gz")
        .put("zlib", "zlib")
        .put("crt", "crt")
        .build();

    /**
     * Example: pid "P1" and id "Param" give the name and displayed name "P1|Param". The object
     * type comes from the parameter type's enum name, so a name with no matching TrackedObjectType
     * constant makes valueOf throw IllegalArgumentException.
     */
    public static TrackedObject createPartnerDirectoryParameterTrackedObject(
        PartnerDirectoryParameter partnerDirectoryParameter, Agent agent) {
        TrackedObject trackedObject = new TrackedObject();
        setSystemIdToAdditionalData(trackedObject, agent);

        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        // A new random group id is generated on every call, so building the same parameter twice
        // gives two different group ids.
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.PARTNER_DIRECTORY);
        String name = String.format("%s|%s", partnerDirectoryParameter.getPid(), partnerDirectoryParameter.getId());
        trackedObject.setName(name);
        trackedObject.setDisplayedName(name);

        trackedObject.setChangeBy(partnerDirectoryParameter.getModifiedBy());
        trackedObject.setCreationDate(partnerDirectoryParameter.getCreatedTime());
        trackedObject.setLastChangeDate(partnerDirectoryParameter.getModificationDate());
        trackedObject.setObjectType(TrackedObjectType.valueOf(partnerDirectoryParameter.getType().name()));
        // Binary parameters get no payload entry here, only their content type in the additional
        // data.
        if (trackedObject.getObjectType().equals(TrackedObjectType.BINARY_PARAMETER)) {
            trackedObject.getDeserializedAdditionalData().setContentType(partnerDirectoryParameter.getContentType());
            // Writes the content-type change back into the serialized additional data, using the
            // same mutate-then-serialize pattern as the blob entries below.
            trackedObject.serializeAdditionalData();
        } else {
            // The value's UTF-8 bytes become the payload as-is, with no decoding.
            byte[] payload = partnerDirectoryParameter.getValue().getBytes(StandardCharsets.UTF_8);
            BlobStoreEntry payloadEntry = createBlobStoreEntry(payload, partnerDirectoryParameter.getId(), agent.getOrganizationId());
            trackedObject.setPayloadId(payloadEntry.getId());
            trackedObject.setPayloadEntry(payloadEntry);
        }
        return trackedObject;
    }

    public static TrackedObject createAlternativePartnerTrackedObject(AlternativePartner alternativePartner, Agent agent) {
        TrackedObject trackedObject = new TrackedObject();
        setSystemIdToAdditionalData(trackedObject, agent);

        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.PARTNER_DIRECTORY);
        // The name is built from agency, scheme and id by the shared utility, so it matches names
        // produced elsewhere from the same identifiers.
        String name = PartnerDirectoryUtils.createTrackedObjectNameFromAlternativePartnerIdentifiers(
            alternativePartner.getAgency(), alternativePartner.getScheme(), alternativePartner.getId());
        trackedObject.setName(name);
        trackedObject.setDisplayedName(name);

        trackedObject.setChangeBy(alternativePartner.getLastModifiedBy());
        trackedObject.setCreationDate(alternativePartner.getCreatedTime());
        trackedObject.setLastChangeDate(alternativePartner.getLastModifiedTime());
        trackedObject.setObjectType(TrackedObjectType.ALTERNATIVE_PARTNER);

        // Links the alternative partner to its owning partner through the partner id in the
        // additional data.
        trackedObject.getDeserializedAdditionalData().setPartnerId(alternativePartner.getPid());

        try {
            // The whole alternative partner becomes the payload; a serialization failure is
            // rethrown as DataSerializationException naming the tracked object.
            byte[] payload = ALTERNATIVE_PARTNER_PAYLOAD_MAPPER.writeValueAsBytes(alternativePartner);
            BlobStoreEntry payloadEntry = createBlobStoreEntry(payload, alternativePartner.getId(), agent.getOrganizationId());
            trackedObject.setPayloadId(payloadEntry.getId());
            trackedObject.setPayloadEntry(payloadEntry);
        } catch (JacksonException ex) {
            throw new DataSerializationException(
                String.format(
                    "Error occurred while serializing payload data Alternative Partner %s.", trackedObject.getName()
                ), ex
            );
        }
        return trackedObject;
    }

    /**
     * Partners carry no change metadata here, so creation and last-change dates both take the same
     * current time. The name is the partner id, and no payload is attached.
     */
    public static TrackedObject createPartnerTrackedObject(Partner partner, Agent agent) {
        TrackedObject trackedObject = new TrackedObject();
        setSystemIdToAdditionalData(trackedObject, agent);

        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.PARTNER_DIRECTORY);
        Date currentDate = new Date();
        trackedObject.setCreationDate(currentDate);
        trackedObject.setLastChangeDate(currentDate);
        trackedObject.setName(partner.getPid());
        trackedObject.setDisplayedName(partner.getPid());

        trackedObject.setObjectType(TrackedObjectType.PD_PARTNER);
        return trackedObject;
    }

    /**
     * Example: contentType "crt" stores the string's UTF-8 bytes unchanged, while "xml" is MIME
     * Base64 decoded, which ignores line breaks in the encoded text. Unlike the private helper,
     * this also records a file extension looked up from the content type.
     */
    public static BlobStoreEntry createBlobStoreEntryForBinaryParam(
        String paramValue, String parameterId, String contentType, String organizationId
    ) {
        byte[] payload;
        if (CONTENT_TYPES_WITHOUT_COMPRESSION.contains(contentType)) {
            payload = paramValue.getBytes(StandardCharsets.UTF_8);
        } else {
            payload = Base64.getMimeDecoder().decode(paramValue.getBytes(StandardCharsets.UTF_8));
        }
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setExtension(CONTENT_TYPE_TO_EXTENSION.get(contentType));
        payloadEntry.getDeserializedAdditionalData().setName(parameterId);
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }

    /**
     * Wraps the parameter's raw value string and the given download time without decoding or
     * converting the value.
     */
    protected static PayloadDownloadResult createPayloadDownloadResult(
        PartnerDirectoryParameter partnerDirectoryParameter, long downloadTime
    ) {
        PayloadDownloadResult payloadDownloadResult = new PayloadDownloadResult();
        payloadDownloadResult.setRawPayload(partnerDirectoryParameter.getValue());
        payloadDownloadResult.setDownloadTime(downloadTime);
        return payloadDownloadResult;
    }

    /**
     * Shared by the parameter and alternative-partner builders; it sets the parameter or partner
     * id as the entry name but records no extension.
     */
    private static BlobStoreEntry createBlobStoreEntry(byte[] payload, String parameterId, String organizationId) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(parameterId);
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }
}
