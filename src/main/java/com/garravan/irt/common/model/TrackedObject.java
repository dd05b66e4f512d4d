/*
 * Models one tracked integration object: its identity, version chain links, parent/child
 * relations, tickets and tags, plus a JSON string of extra attributes that is parsed lazily into
 * the nested AdditionalData and cached. Several setters keep derived fields in step: a new name
 * recomputes the hash, and any change to the external id, external version id or SWC id recomputes
 * the joined id fields. Edits made to the cached AdditionalData stay in memory until
 * serializeAdditionalData() writes them back to the string, and setAdditionalData drops the cache
 * so the next read parses the new text. Static helpers build and parse pipe-separated composite
 * names for channels, components, message headers and design objects, and map resource types to
 * their shared variants.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.integration.cpi.entity.designtime_artifacts.AdditionalAttributes;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.tags.CustomTag;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.CommunicationChannelTemplateMetadata;
import com.garravan.integration.tpm.entity.MagMetadata;
import com.garravan.integration.tpm.entity.MigMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.ReceiverMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.ctt.CpiArtifactReference;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.ExternalDefinitionCategory;
import com.garravan.irt.common.model.enumeration.MigrationVendor;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.transport.XiReferenceMetadata;
import com.garravan.irt.common.util.IrtUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * Lombok's toString prints only the fields marked for inclusion plus the superclass output, so
 * collections and payload data never appear in logs produced by it.
 */
@Getter
@Setter
@ToString(onlyExplicitlyIncluded = true, callSuper = true)
public class TrackedObject extends AbstractEntity {

    @ToString.Include
    private String previousVersionId;
    @ToString.Include
    private String nextVersionId;

    @ToString.Include
    private String agentId;

    @ToString.Include
    private String groupId;

    @ToString.Include
    private RegistryType registryType;

    @ToString.Include
    private String name;

    /**
     * Written by setName as the SHA-256 hex of the name; the generated setter can still overwrite
     * it, so it matches the name only when set through setName last.
     */
    private String hash;

    @ToString.Include
    private String externalId;
    private String externalVersionId;
    private String swcId;
    /**
     * Derived field recomputed by setExternalId and setSwcId through IrtUtils.joinIds, so it
     * follows whichever of the two was set most recently; its Lombok setter can still assign it
     * directly.
     */
    private String externalIdAndSwcId;
    /**
     * Derived the same way from externalVersionId and swcId, recomputed by setExternalVersionId
     * and setSwcId.
     */
    private String externalVersionIdAndSwcId;
    @ToString.Include
    private String swcName;
    private String correlationExternalId;
    private String correlationExternalVersionId;

    @ToString.Include
    private TrackedObjectType objectType;
    private String changeBy;
    @ToString.Include
    private Date lastChangeDate;
    private Date creationDate;
    private String payloadId;
    private String internalPayloadId;

    /**
     * Read by isAliveActualVersion, where a deleted object is never alive even if it is the actual
     * version.
     */
    @ToString.Include
    private boolean deleted = false;
    private String version;
    /**
     * Starts at 1 for a newly created instance; nothing in this class increments it.
     */
    private int revision = 1;
    private String displayedName;
    /**
     * When true, isActualVersion returns true without looking at nextVersionId or the object type.
     */
    private boolean tpmVersionedObjectActual;
    private boolean configureOnlyContent = false;

    /**
     * Excluded from JSON output and input, so it must be set in code after deserialization if it
     * is needed.
     */
    @JsonIgnore
    private String organizationId;

    /**
     * Raw JSON text of AdditionalData; the cached parsed form is rebuilt from it on demand and
     * written back only by serializeAdditionalData().
     */
    private String additionalData;

    private Agent agent;

    private BlobStoreEntry payloadEntry;
    /**
     * Created as an empty list by its getter when null, so callers can add to the returned list
     * and thereby change this object.
     */
    private List<TrackedObject> parentObjects;
    /**
     * Walked recursively by getAllChildObjectsWithCurrentObjectInFlatList; cycles in this graph
     * are tolerated there.
     */
    private List<TrackedObject> childObjects;
    private List<Ticket> tickets;
    /**
     * Kept separately from the tickets list; nothing here recounts it from that list.
     */
    private int ticketsCount = 0;
    private Date attachedToTicketAt;
    private Boolean attachedToTicket;
    private Boolean coveredByActiveTransport;
    private List<String> childObjectIds;
    private List<String> parentObjectIds;
    /**
     * Tri-state flag: null means it was never set, which is distinct from false.
     */
    private Boolean isUpToDateWithSourceObjectState = null;
    private String sharedResourceId;
    private String sharedResourceName;
    /**
     * Same tri-state use as the flag above: null is left as the default when no value was
     * assigned.
     */
    private Boolean isSourceObject = null;
    private Boolean isTargetObjectExist = null;
    private String packageId;
    private List<TrackedObjectIFlowShortData> trackedObjectIFlowShortDataList;
    private boolean canHaveVersionsAcrossLandscapes = false;
    private boolean hasMoreThanOneVersion = false;
    private String landscape;
    private String landscapeItem;
    private int numberOfComparisonOrder;

    private String registryTitle;
    private String trackedObjectTitle;

    private TrackedObject iflowConfigurationTrackedObject;
    private List<CpiExternalConfiguration> iflowCpiExternalConfigurationList;
    private List<Tag> tags;
    /**
     * Plain counter independent of the size of the tags list.
     */
    private int tagsCount;

    private String documentationText;
    private TrackedObjectShortInfo sourcePiTrackedObject;
    private String swcUsedInTheLink;

    // this field is needed to avoid multiple unnecessary deserialization of additionalData
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    /**
     * The hash is recomputed on every name change so it always holds the SHA-256 hex of the
     * current name; a null name is hashed like an empty string.
     */
    public void setName(String name) {
        this.name = name;
        this.hash = DigestUtils.sha256Hex(StringUtils.defaultString(name));
    }

    public String getDisplayedName() {
        // Falls back to name only when displayedName is null; an empty displayedName is returned
        // as is.
        return displayedName == null ? name : displayedName;
    }

    /**
     * Lazily creates the list so callers never see null; the returned list is the live field, not
     * a copy.
     */
    public List<TrackedObject> getParentObjects() {
        if (parentObjects == null) {
            parentObjects = new ArrayList<>();
        }
        return parentObjects;
    }

    public List<TrackedObject> getChildObjects() {
        if (childObjects == null) {
            childObjects = new ArrayList<>();
        }
        return childObjects;
    }

    @JsonIgnore
    public List<TrackedObject> getAllChildObjectsWithCurrentObjectInFlatList() {
        if (childObjects == null) {
            childObjects = new ArrayList<>();
        }
        Set<TrackedObject> allChildObjects = new HashSet<>();
        // The recursion seeds the set with this object first, which is why the current object is
        // part of the result.
        getChildObjectsHierarchically(this, allChildObjects);
        return new ArrayList<>(allChildObjects);
    }

    public List<Ticket> getTickets() {
        if (tickets == null) {
            tickets = new ArrayList<>();
        }
        return tickets;
    }

    /**
     * Id lists are independent of the object lists above; filling one does not update the other.
     */
    public List<String> getChildObjectIds() {
        if (childObjectIds == null) {
            childObjectIds = new ArrayList<>();
        }
        return childObjectIds;
    }

    public List<String> getParentObjectIds() {
        if (parentObjectIds == null) {
            parentObjectIds = new ArrayList<>();
        }
        return parentObjectIds;
    }

    public List<Tag> getTags() {
        if (tags == null) {
            tags = new ArrayList<>();
        }
        return tags;
    }

    public List<CpiExternalConfiguration> getIflowCpiExternalConfigurationList() {
        if (iflowCpiExternalConfigurationList == null) {
            iflowCpiExternalConfigurationList = new ArrayList<>();
        }
        return iflowCpiExternalConfigurationList;
    }

    /**
     * Recomputes the joined id with the current swcId; if swcId is set later, setSwcId recomputes
     * it again, so setter order does not matter.
     */
    public void setExternalId(String externalId) {
        this.externalId = externalId;
        this.externalIdAndSwcId = IrtUtils.joinIds(this.externalId, this.swcId);
    }

    public void setExternalVersionId(String externalVersionId) {
        this.externalVersionId = externalVersionId;
        this.externalVersionIdAndSwcId = IrtUtils.joinIds(this.externalVersionId, this.swcId);
    }

    public void setSwcId(String swcId) {
        // Both joined fields depend on swcId, so both are rebuilt here.
        this.swcId = swcId;
        this.externalIdAndSwcId = IrtUtils.joinIds(this.externalId, this.swcId);
        this.externalVersionIdAndSwcId = IrtUtils.joinIds(this.externalVersionId, this.swcId);
    }

    /**
     * Operator precedence makes this flag OR (no next version AND not a versioned TPM type).
     * Example: flag false, nextVersionId "v2" gives false; flag false, nextVersionId null and a
     * non-TPM type gives true.
     */
    public boolean isActualVersion() {
        return this.tpmVersionedObjectActual
            || this.nextVersionId == null && !TrackedObjectType.isVersionedTpmObject(this.objectType);
    }

    public boolean isAliveActualVersion() {
        return !deleted && isActualVersion();
    }

    @JsonIgnore
    public String getVersionIfVersionedFlagIsTrue() {
        return getDeserializedAdditionalData().versioned
            ? version
            : null;
    }

    /**
     * Parses on first access and caches the result; a null additionalData yields a fresh empty
     * AdditionalData that is cached too, so changes to it persist in memory until serialized.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    /**
     * Wraps Jackson failures in DataSerializationException; the message embeds the AdditionalData
     * toString output for diagnosis.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(String.format(
                "Error occurred while serializing additional data %s for TrackedObject model.",
                additionalData
            ), ex);
        }
    }

    public void setAdditionalData(String additionalData) {
        // The cache is cleared so the next getDeserializedAdditionalData parses the new text
        // instead of returning data from the old string.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Goes through the getter, so when nothing is cached the stored text is parsed and written
        // back out again rather than left unchanged.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null input yields an empty AdditionalData instead of an error; any other text must
            // be valid JSON for AdditionalData or a DataDeserializationException is thrown.
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(String.format(
                "Error occurred while deserializing additional data %s for TrackedObject model.",
                serializedAdditionalData
            ), ex);
        }
    }

    public static void deserializeAdditionalData(TrackedObject trackedObject) {
        // Reads the raw field directly and stores the result through the setter, replacing any
        // earlier cache.
        trackedObject.setDeserializedAdditionalData(deserializeAdditionalData(trackedObject.additionalData));
    }

    public static String buildNameForProCommunicationChannel(String channelParty, String channelService, String channelName) {
        // StringUtils.join writes null parts as empty strings, so ("P", null, "C") becomes "P||C";
        // this matches extractName(CommunicationChannelID) for the same values.
        return StringUtils.join(Arrays.asList(channelParty, channelService, channelName), "|");
    }

    public static String buildNameForCpiOrApiMgmtResource(String iflowOrApiProxyName, String resourceName) {
        // String.format writes a null argument as the text "null", unlike the join-based builders.
        // Example: ("Flow1", "script.groovy") gives "Flow1|script.groovy".
        return String.format("%s|%s", iflowOrApiProxyName, resourceName);
    }

    public static String extractIFlowOrApiProxyNameFromResourceName(String cpiOrApiMgmtResourceName) {
        if (cpiOrApiMgmtResourceName != null) {
            // StringUtils.split drops empty tokens, so "Flow1|script.groovy" gives "Flow1", while
            // "|script.groovy" gives "script.groovy" because the empty leading part is skipped.
            return StringUtils.split(cpiOrApiMgmtResourceName, "|")[0];
        }
        return null;
    }

    public static String extractIFlowResourceNameFromFullName(String fullName) {
        // Empty tokens are dropped, so "a/b/c.xsd" gives "c.xsd" and "a/b/" gives "b"; an empty
        // string splits to no tokens and is returned unchanged.
        String[] split = StringUtils.split(fullName, "/");
        if (split.length == 0) {
            return fullName;
        }
        return split[split.length - 1];
    }

    public static String extractNameWithoutExtension(String name) {
        // Keeps the text before the first dot: "archive.tar.gz" gives "archive", and ".gitignore"
        // gives "gitignore" since the empty leading token is skipped.
        String[] split = StringUtils.split(name, ".");
        if (split.length == 0) {
            return name;
        }
        return split[0];
    }

    /**
     * The suffix here must stay identical to the one removed in
     * extractIFlowNameFromIFlowConfigurationName, or names built here will no longer parse back.
     */
    public static String buildNameForIFlowConfiguration(String iFlowName) {
        return String.format("%s iflow configuration", iFlowName);
    }

    public static String extractIFlowNameFromIFlowConfigurationName(String iFlowConfigurationName) {
        if (iFlowConfigurationName != null) {
            // Removes the suffix only when the name ends with it: "Flow1 iflow configuration"
            // gives "Flow1", while any other name is returned unchanged.
            return StringUtils.removeEnd(iFlowConfigurationName, " iflow configuration");
        }
        return null;
    }

    public static String buildNameForDistributionConfiguration(String iFlowName) {
        return String.format("%s distribution configuration", iFlowName);
    }

    /**
     * Produces party|component|channel, with null parts as empty text;
     * getCommunicationChannelIDFromName splits this format back into its parts.
     */
    public static String extractName(CommunicationChannelID channelID) {
        return StringUtils.join(Arrays.asList(
            channelID.getPartyID(),
            channelID.getComponentID(),
            channelID.getChannelID()
        ), "|");
    }

    public static String extractName(MessageHeaderID messageHeaderID) {
        // Six parts in this fixed order; getMessageHeaderIdFromName reads them back by the same
        // positions, so the two must change together.
        return StringUtils.join(Arrays.asList(
            messageHeaderID.getSenderPartyID(),
            messageHeaderID.getSenderComponentID(),
            messageHeaderID.getInterfaceName(),
            messageHeaderID.getInterfaceNamespace(),
            messageHeaderID.getReceiverPartyID(),
            messageHeaderID.getReceiverComponentID()
        ), "|");
    }

    public static String extractName(CommunicationComponentID componentID) {
        return StringUtils.join(Arrays.asList(
            componentID.getPartyID(),
            componentID.getComponentID()
        ), "|");
    }

    public static String extractName(TrackedObjectType trackedObjectType, String... strings) {
        // The varargs array is copied into an ArrayList before delegating to the list overload.
        return extractName(trackedObjectType, new ArrayList<>(Arrays.asList(strings)));
    }

    /**
     * For the three agreement-like types the list needs at least six elements and anything past
     * index 5 is ignored. Example: [a, b, c, d, e, f] gives "a|b|d|c|e|f". Any other type joins
     * every element, with nulls as empty text.
     */
    public static String extractName(TrackedObjectType trackedObjectType, List<String> keyElements) {
        StringBuilder stringBuilder = new StringBuilder();
        switch (trackedObjectType) {
            case ICO:
            case SENDER_AGREEMENT:
            case RECEIVER_AGREEMENT:
                // key elements 2 and 3 are written in swapped order
                stringBuilder.append(keyElements.get(0)).append("|");
                stringBuilder.append(keyElements.get(1)).append("|");
                stringBuilder.append(keyElements.get(3)).append("|");
                stringBuilder.append(keyElements.get(2)).append("|");
                stringBuilder.append(keyElements.get(4)).append("|");
                stringBuilder.append(keyElements.get(5));
                return stringBuilder.toString();
            default:
                return StringUtils.join(keyElements, "|");
        }
    }

    public static String extractName(DesignObjectID receiverInterfaceOrMapping) {
        if (receiverInterfaceOrMapping == null) {
            // A null id yields the empty string rather than an exception.
            return "";
        }
        // A blank SWC version id is written as empty, giving "Name|ns|"; a null name or namespace
        // is formatted as "null".
        return String.format("%s|%s|%s", receiverInterfaceOrMapping.getName(), receiverInterfaceOrMapping.getNamespace(), StringUtils.defaultIfBlank(receiverInterfaceOrMapping.getSoftwareComponentVersionID(), ""));
    }

    public static String extractNameAndTrimDashesInGuid(DesignObjectID designObjectID) {
        if (designObjectID == null) {
            return "";
        }
        String name = designObjectID.getName();
        String namespace = designObjectID.getNamespace();
        String softwareComponentVersionID = StringUtils.defaultIfBlank(designObjectID.getSoftwareComponentVersionID(), "");
        // Strips every dash from the SWC version id, so "12-34-ab" becomes "1234ab"; name and
        // namespace keep their dashes.
        softwareComponentVersionID = softwareComponentVersionID.replaceAll("-", "");
        return String.format("%s|%s|%s", name, namespace, softwareComponentVersionID);
    }

    public static CommunicationChannelID getCommunicationChannelIDFromName(String name) {
        // splitPreserveAllTokens keeps empty parts, so "P||C" yields party "P", empty component
        // and channel "C"; a null part written by extractName comes back as an empty string. The
        // name needs at least three parts.
        String[] separatedChannelParts = StringUtils.splitPreserveAllTokens(name, "|");
        return CommunicationChannelID.builder()
            .partyID(separatedChannelParts[0])
            .componentID(separatedChannelParts[1])
            .channelID(separatedChannelParts[2])
            .build();
    }

    /**
     * Reads positions 0 to 2 directly, so the array needs at least three elements; any extra ones
     * are ignored.
     */
    public static CommunicationChannelID getCommunicationChannelIDFromKeyElements(String[] keyElements) {
        return CommunicationChannelID.builder()
            .partyID(keyElements[0])
            .componentID(keyElements[1])
            .channelID(keyElements[2])
            .build();
    }

    public static CommunicationComponentID getCommunicationComponentIDFromName(String name) {
        // Expects at least two pipe-separated parts; empty parts are kept as empty strings.
        String[] separatedComponentParts = StringUtils.splitPreserveAllTokens(name, "|");
        return CommunicationComponentID.builder()
            .partyID(separatedComponentParts[0])
            .componentID(separatedComponentParts[1])
            .build();
    }

    public static MessageHeaderID getMessageHeaderIdFromName(String name) {
        // Expects six parts in the order written by extractName(MessageHeaderID); empty parts are
        // kept, so positions stay aligned.
        String[] separatedMessageHeaderIdParts = StringUtils.splitPreserveAllTokens(name, "|");
        return MessageHeaderID.builder()
            .senderPartyID(separatedMessageHeaderIdParts[0])
            .senderComponentID(separatedMessageHeaderIdParts[1])
            .interfaceName(separatedMessageHeaderIdParts[2])
            .interfaceNamespace(separatedMessageHeaderIdParts[3])
            .receiverPartyID(separatedMessageHeaderIdParts[4])
            .receiverComponentID(separatedMessageHeaderIdParts[5])
            .build();
    }

    /**
     * Only MAPPING, SCRIPT, ARCHIVE and SCHEMA have a shared counterpart; any other type throws
     * IllegalArgumentException.
     */
    public static TrackedObjectType getSharedObjectType(TrackedObjectType trackedObjectType) {
        TrackedObjectType type;
        switch (trackedObjectType) {
            case MAPPING:
                type = TrackedObjectType.SHARED_MAPPING;
                break;
            case SCRIPT:
                type = TrackedObjectType.SHARED_SCRIPT;
                break;
            case ARCHIVE:
                type = TrackedObjectType.SHARED_ARCHIVE;
                break;
            case SCHEMA:
                type = TrackedObjectType.SHARED_SCHEMA;
                break;
            default:
                throw new IllegalArgumentException("Shared resource type available only for resources with types: Mapping, Script, Archive, Schema");
        }
        return type;
    }

    public boolean compare(CommunicationChannelID channelID) {
        // Requires a non-null name; equality holds only for an exact match with
        // party|component|channel built the same way as extractName.
        return this.name.compareTo(extractName(channelID)) == 0;
    }

    public boolean isSharedResource() {
        // The type set comes from TrackedObjectType, so membership rules live in that enum.
        return TrackedObjectType.getCpiSharedResourceTypes().contains(this.objectType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() is compared exactly, so a subclass instance is never equal to a plain
        // TrackedObject even with the same id.
        if (o == null || getClass() != o.getClass()) return false;
        TrackedObject trackedObject = (TrackedObject) o;
        // Both the superclass equality and the id must match; hashCode below uses the same two
        // inputs, so the equals/hashCode contract holds.
        return new EqualsBuilder()
            .appendSuper(super.equals(o))
            .append(this.id, trackedObject.id)
            .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires odd seed values, which 17 and 37 are.
        return new HashCodeBuilder(17, 37)
            .appendSuper(super.hashCode())
            .append(this.id)
            .toHashCode();
    }

    @JsonIgnore
    public TrackedObject getSelf() {
        return this;
    }

    /**
     * Depth-first walk that adds the node before visiting its children and skips children already
     * in the set, which is what ends the walk on cycles and shared descendants.
     */
    private void getChildObjectsHierarchically(TrackedObject parent, Set<TrackedObject> childObjects) {
        childObjects.add(parent);
        // getChildObjects creates an empty list on any child that has none, so the walk can change
        // child objects by filling in that field.
        for (TrackedObject childObject : parent.getChildObjects()) {
            if (!childObjects.contains(childObject)) {
                getChildObjectsHierarchically(childObject, childObjects);
            }
        }
    }

    /**
     * Uses getDisplayedName, so the short info carries name when no displayed name is set.
     */
    public TrackedObjectShortInfo toTrackedObjectShortInfo() {
        return new TrackedObjectShortInfo(
            this.id,
            this.name,
            this.getDisplayedName(),
            this.agentId,
            this.objectType,
            this.swcName,
            this.groupId,
            this.version,
            this.externalVersionId,
            this.deleted,
            this.configureOnlyContent
        );
    }

    /**
     * Serializable bag of optional attributes stored as JSON in TrackedObject.additionalData.
     * Lombok equality covers every field, so two instances differ if any attribute differs.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @ToString
    @EqualsAndHashCode
    public static class AdditionalData implements Serializable {

        private String systemId;
        private String externalObjectId;
        private String externalVersionId;
        /**
         * Kept under the JSON key "iflowDisplayedName"; the explicit accessors below carry the
         * same key.
         */
        @Deprecated
        @JsonProperty("iflowDisplayedName")
        private String iFlowDisplayedName;
        private String linkToRemoteObject;
        private List<SenderMetadata> senderMetadataList;
        private List<ReceiverMetadata> receiverMetadataList;
        private List<String> finishingModelStepIds;
        private Map<String, String> modelStepIdToName;
        private List<String> sendStepIds;
        private boolean hasParallelMulticastAndNotUpdatedManuallyYet;
        private String fingerprint;
        private String partnerId;
        private AdditionalAttributes additionalAttributes;
        private Set<CpiArtifactReference> artifactReferences;
        private Set<CpiArtifactReference> notFoundArtifactReferences;
        private Set<CpiArtifactReference> notSupportedArtifactReferences;
        private String runtimeArtifactVersion;
        private String runtimeArtifactId;
        private List<CpiExternalConfiguration> deployedArtifactExternalizedProperties;
        private String deployedBy;
        private Date deployedOn;
        private String undeployedBy;
        private Date undeployedOn;
        private String runtimeStatus;
        private String packageExternalId;
        private String packageTechnicalName;
        private String packageDisplayedName;
        private String xmlNamespace;
        private String cpiArtifactArchiveId;
        private String artifactDescription;
        private String packageVendor;
        private String packageShortDescription;
        private List<CustomTag> customTags;

        private String documentDescription;
        private String fileName;
        private String contentType;
        private String url;

        private String apiProxyTitle;
        private String apiProxyApiType;
        private String apiProxyBaseUrl;
        private String apiProxyDeploymentStatus;
        private String apiProxyArchiveId;

        private boolean changed;
        private boolean versioned;
        private boolean hasGarravanPolicies;
        private String keyValueMapName;
        @Deprecated
        private Set<String> linkedTrackedObjectExternalVersionIds;
        private Set<String> linkedTrackedObjectExternalVersionAndSwcIds;
        private String transportRequestId;
        private List<XiReferenceMetadata> xiReferenceMetadataList;
        private Set<LinkToTrackedObjectByName> linkedTrackedObjectNames;
        private String readPayloadRequestParameters;
        private ChannelInfo channelInfo;
        private Boolean wildcardReceiver;
        private Boolean useGlobalStagingConfiguration;
        private Boolean useGlobalLoggingConfiguration;
        private String stagingOptions;
        private String loggingOptions;
        private List<ReceiverInterfaces> receiverInterfaces;
        private List<OutboundProcessing> outboundProcessingList;
        private boolean hasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings;
        private String requestMessageName;
        private Boolean synchronousOperation;
        private ExternalDefinitionCategory category;
        private boolean hasExternalImports;
        private List<OperationMappingParameter> operationMappingParameters;
        private String multiplicity;
        private String idocRootElementValue;
        private String sourcePiTrackedObjectId;
        private String cpiFunctionLibrariesOid;
        private Date tpmObjectCreatedAt;
        private String tpmObjectCreatedBy;
        private Set<String> targetAddresses;
        private String agreementVersionNotes;
        private String cloudAgreementId;
        private String cloudAgreementVersionId;
        private String customMappingIFlowUrl;

        private String preIFlowUrl;

        private String postIFlowUrl;
        private MigMetadata senderMig;
        private MigMetadata receiverMig;
        private MagMetadata mag;
        private CommunicationChannelTemplateMetadata senderCommunicationChannel;
        private CommunicationChannelTemplateMetadata receiverCommunicationChannel;
        private String senderSystemPurpose;
        private String senderTypeSystem;
        private String senderTypeSystemVersion;
        private boolean senderPayloadArchived;
        private String receiverSystemPurpose;
        private String receiverTypeSystem;
        private String receiverTypeSystemVersion;
        private boolean receiverPayloadArchived;
        private B2BScenarioMetadata.Direction b2bScenarioDirection;
        private String initiator;
        private String reactor;
        private boolean activated;
        private String updateStatus;
        private String tpmBusinessEntityShortName;
        private String tpmBusinessEntityUrl;
        private String tpmBusinessEntityCertificateStatus;
        private String tpmObjectCountry;
        private String parentCompanyId;
        private String b2bScenarioDetailsId;
        private int versionNumber;
        private String integrationAdvisoryObjectStatus;
        private String migTypeSystem;
        private String migTypeSystemVersion;
        private String sourceMigVersionId;
        private String targetMigVersionId;
        private String baseMagVersionId;
        private String magMappingType;
        private MigrationVendor migrationVendor;
        private String changedByFromApi;
        private List<String> interfaceDeterminationUrls;
        private List<String> embeddedInterfaceDeterminationUrls;
        private TrackedObjectType parentObjectType;
        private String runtimeLocationId;
        @Deprecated
        private Boolean needToUpdateForcibly;

        /**
         * Explicit accessors carry the JSON name so the field maps to "iflowDisplayedName"
         * regardless of how the getter name would otherwise be derived.
         */
        @Deprecated
        @JsonProperty("iflowDisplayedName")
        public String getIFlowDisplayedName() {
            return iFlowDisplayedName;
        }

        @Deprecated
        @JsonProperty("iflowDisplayedName")
        public void setIFlowDisplayedName(String iFlowDisplayedName) {
            this.iFlowDisplayedName = iFlowDisplayedName;
        }

        /**
         * Like the other collection getters here, creates and stores an empty collection on first
         * access, so merely reading it changes the object and its later JSON output.
         */
        @Deprecated
        public Set<String> getLinkedTrackedObjectExternalVersionIds() {
            if (linkedTrackedObjectExternalVersionIds == null) {
                this.linkedTrackedObjectExternalVersionIds = new HashSet<>();
            }
            return linkedTrackedObjectExternalVersionIds;
        }

        public Set<String> getLinkedTrackedObjectExternalVersionAndSwcIds() {
            if (linkedTrackedObjectExternalVersionAndSwcIds == null) {
                this.linkedTrackedObjectExternalVersionAndSwcIds = new HashSet<>();
            }
            return linkedTrackedObjectExternalVersionAndSwcIds;
        }

        public Set<LinkToTrackedObjectByName> getLinkedTrackedObjectNames() {
            if (linkedTrackedObjectNames == null) {
                this.linkedTrackedObjectNames = new HashSet<>();
            }
            return this.linkedTrackedObjectNames;
        }

        public List<XiReferenceMetadata> getXiReferenceMetadataList() {
            if (xiReferenceMetadataList == null) {
                xiReferenceMetadataList = new ArrayList<>();
            }
            return xiReferenceMetadataList;
        }

        public List<SenderMetadata> getSenderMetadataList() {
            if (senderMetadataList == null) {
                senderMetadataList = new ArrayList<>();
            }
            return senderMetadataList;
        }

        public List<ReceiverMetadata> getReceiverMetadataList() {
            if (receiverMetadataList == null) {
                receiverMetadataList = new ArrayList<>();
            }
            return receiverMetadataList;
        }

        public List<String> getFinishingModelStepIds() {
            if (finishingModelStepIds == null) {
                finishingModelStepIds = new ArrayList<>();
            }
            return finishingModelStepIds;
        }

        public Map<String, String> getModelStepIdToName() {
            if (modelStepIdToName == null) {
                modelStepIdToName = new HashMap<>();
            }
            return modelStepIdToName;
        }

        public List<String> getSendStepIds() {
            if (sendStepIds == null) {
                sendStepIds = new ArrayList<>();
            }
            return sendStepIds;
        }

        /**
         * LinkedHashSet keeps insertion order for references added in code.
         */
        public Set<CpiArtifactReference> getArtifactReferences() {
            if (artifactReferences == null) {
                artifactReferences = new LinkedHashSet<>();
            }
            return artifactReferences;
        }

        /**
         * Forces Jackson to build a LinkedHashSet, so the order from the JSON array survives
         * parsing, matching the getter's default type.
         */
        @JsonDeserialize(as = LinkedHashSet.class)
        public void setArtifactReferences(Set<CpiArtifactReference> artifactReferences) {
            this.artifactReferences = artifactReferences;
        }

        public Set<CpiArtifactReference> getNotFoundArtifactReferences() {
            if (notFoundArtifactReferences == null) {
                notFoundArtifactReferences = new LinkedHashSet<>();
            }
            return notFoundArtifactReferences;
        }

        @JsonDeserialize(as = LinkedHashSet.class)
        public void setNotFoundArtifactReferences(Set<CpiArtifactReference> notFoundArtifactReferences) {
            this.notFoundArtifactReferences = notFoundArtifactReferences;
        }

        public Set<CpiArtifactReference> getNotSupportedArtifactReferences() {
            if (notSupportedArtifactReferences == null) {
                notSupportedArtifactReferences = new LinkedHashSet<>();
            }
            return notSupportedArtifactReferences;
        }

        @JsonDeserialize(as = LinkedHashSet.class)
        public void setNotSupportedArtifactReferences(Set<CpiArtifactReference> notSupportedArtifactReferences) {
            this.notSupportedArtifactReferences = notSupportedArtifactReferences;
        }

        @JsonIgnore
        public Set<String> getModelStepIds() {
            return getModelStepIdToName().keySet();
        }

        public List<OperationMappingParameter> getOperationMappingParameters() {
            if (operationMappingParameters == null) {
                operationMappingParameters = new ArrayList<>();
            }
            return operationMappingParameters;
        }

        public String getStepNameByModelStepId(String modelStepId) {
            // Returns null for an unknown step id, as Map.get does.
            return getModelStepIdToName().get(modelStepId);
        }

        @JsonDeserialize(as = LinkedHashSet.class)
        public void setTargetAddresses(Set<String> targetAddresses) {
            this.targetAddresses = targetAddresses;
        }

        public Set<String> getTargetAddresses() {
            if (targetAddresses == null) {
                targetAddresses = new LinkedHashSet<>();
            }
            return targetAddresses;
        }

        public List<String> getInterfaceDeterminationUrls() {
            if (interfaceDeterminationUrls == null) {
                interfaceDeterminationUrls = new ArrayList<>();
            }
            return interfaceDeterminationUrls;
        }

        public List<CpiExternalConfiguration> getDeployedArtifactExternalizedProperties() {
            if (deployedArtifactExternalizedProperties == null) {
                deployedArtifactExternalizedProperties = new ArrayList<>();
            }
            return deployedArtifactExternalizedProperties;
        }

        /**
         * Overwrites only the listed fields with values from other, including nulls; every other
         * field of this object keeps its value. other must be non-null.
         */
        public void mergeAdditionalData(AdditionalData other) {
            this.packageExternalId = other.packageExternalId;
            this.packageTechnicalName = other.packageTechnicalName;
            this.packageDisplayedName = other.packageDisplayedName;
            this.versioned = other.versioned;
            this.documentDescription = other.documentDescription;
            this.changed = other.changed;
            this.linkToRemoteObject = other.linkToRemoteObject;
            // Copies into a new ordered set, so later changes to other's set do not leak in;
            // calling other's getter also gives other an empty set if it had none.
            this.artifactReferences = new LinkedHashSet<>(other.getArtifactReferences());
            this.apiProxyBaseUrl = other.apiProxyBaseUrl;
            this.hasGarravanPolicies = other.hasGarravanPolicies;
            // Unlike artifactReferences, this assigns the same set instance, so both objects then
            // share and modify one set.
            this.targetAddresses = other.targetAddresses;
            this.agreementVersionNotes = other.agreementVersionNotes;
            this.integrationAdvisoryObjectStatus = other.integrationAdvisoryObjectStatus;
            this.migTypeSystem = other.migTypeSystem;
            this.migTypeSystemVersion = other.migTypeSystemVersion;
            this.sourceMigVersionId = other.sourceMigVersionId;
            this.targetMigVersionId = other.targetMigVersionId;
            this.baseMagVersionId = other.baseMagVersionId;
            this.cloudAgreementId = other.cloudAgreementId;
            this.cloudAgreementVersionId = other.cloudAgreementVersionId;
            this.customMappingIFlowUrl = other.customMappingIFlowUrl;
            this.preIFlowUrl = other.preIFlowUrl;
            this.postIFlowUrl = other.postIFlowUrl;
            this.senderMig = other.senderMig;
            this.receiverMig = other.receiverMig;
            this.mag = other.mag;
            this.senderCommunicationChannel = other.senderCommunicationChannel;
            this.receiverCommunicationChannel = other.receiverCommunicationChannel;
            this.senderSystemPurpose = other.senderSystemPurpose;
            this.senderTypeSystem = other.senderTypeSystem;
            this.senderTypeSystemVersion = other.senderTypeSystemVersion;
            this.senderPayloadArchived = other.senderPayloadArchived;
            this.receiverSystemPurpose = other.receiverSystemPurpose;
            this.receiverTypeSystem = other.receiverTypeSystem;
            this.receiverTypeSystemVersion = other.receiverTypeSystemVersion;
            this.receiverPayloadArchived = other.receiverPayloadArchived;
            this.b2bScenarioDirection = other.b2bScenarioDirection;
            this.initiator = other.initiator;
            this.reactor = other.reactor;
            this.activated = other.activated;
            this.updateStatus = other.updateStatus;
            this.tpmBusinessEntityShortName = other.tpmBusinessEntityShortName;
            this.tpmBusinessEntityUrl = other.tpmBusinessEntityUrl;
            this.tpmBusinessEntityCertificateStatus = other.tpmBusinessEntityCertificateStatus;
            this.tpmObjectCountry = other.tpmObjectCountry;
            this.parentCompanyId = other.parentCompanyId;
            this.b2bScenarioDetailsId = other.b2bScenarioDetailsId;
            this.versionNumber = other.versionNumber;
            this.tpmObjectCreatedAt = other.tpmObjectCreatedAt;
            this.tpmObjectCreatedBy = other.tpmObjectCreatedBy;
        }

        /**
         * Link from one tracked object to another by type and name; parent marks the link
         * direction. Lombok equality uses every field, including versionId and
         * ownerTrackedObjectId, when entries are collected in a HashSet.
         */
        @Getter
        @Setter
        @NoArgsConstructor
        @ToString
        @EqualsAndHashCode
        public static class LinkToTrackedObjectByName implements Serializable {

            private TrackedObjectType objectType;
            private String name;
            private boolean parent;
            private String versionId;
            /**
             * Not written to JSON, so a parsed link always has a null owner until code sets one.
             */
            @JsonIgnore
            private String ownerTrackedObjectId;

            /**
             * Leaves versionId and ownerTrackedObjectId null; they are filled by setters when
             * needed.
             */
            public LinkToTrackedObjectByName(
                TrackedObjectType objectType,
                String name,
                boolean parent
            ) {
                this.objectType = objectType;
                this.name = name;
                this.parent = parent;
            }

            @JsonIgnore
            public LinkToTrackedObjectByName getSelf() {
                return this;
            }
        }
    }

    /**
     * Has no equals or hashCode override, so instances compare by identity.
     */
    @Setter
    @Getter
    @ToString
    public static class TrackedObjectIFlowShortData {

        private String id;
        private String version;
        private int revision;
    }

    @Getter
    @Setter
    @ToString
    public static class OperationMappingParameter implements Serializable {
        private String name;
        private String elementType;
        private String adapterMetadataType;
    }
}
