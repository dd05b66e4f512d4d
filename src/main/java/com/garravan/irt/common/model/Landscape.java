/*
 * Models a transport landscape: an ordered chain of landscape items where index 0 is the source
 * and the rest are targets, plus user lists, links to neighbouring landscapes, and settings kept
 * as a JSON string. Item and user getters replace a null list with a stored empty one, and the
 * item getter also sorts the stored list by order number, so every index-based lookup sees the
 * sorted order. The settings string is parsed on demand into a cached AdditionalData.
 * setAdditionalData drops that cache, and serializeAdditionalData writes edits made to the cache
 * back into the string.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.devops.EmailNotificationConfig;
import com.garravan.irt.common.model.devops.LandscapeApprovalConfig;
import com.garravan.irt.common.model.devops.TpmImportSettings;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.CommentPropagationPolicy;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.WebhookEventType;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.projection.UserInfo;
import com.garravan.irt.common.model.util.ReplacementRule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * Represents landscape in IRT.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@ToString(callSuper = true, doNotUseGetters = true)
public class Landscape extends AbstractEntity {

    /**
     * Name of landscape.
     */
    @EqualsAndHashCode.Include
    private String name;

    /**
     * Id of the related composite landscape.
     */
    @EqualsAndHashCode.Include
    private String compositeLandscapeId;

    /**
     * Transport workflow of the landscape.
     */
    private TransportWorkflow transportWorkflow = TransportWorkflow.LATEST_VERSION;

    /**
     * Order number of the landscape.
     */
    @EqualsAndHashCode.Include
    private int orderNumber;

    /**
     * A flag indicating whether the landscape uses integrated transport management.
     */
    @EqualsAndHashCode.Include
    private boolean useIntegratedTransportManagement;

    /**
     * A flag indicating whether the landscape requires transport approval.
     */
    @EqualsAndHashCode.Include
    private boolean requireTransportApproval;

    /**
     * A flag indicating whether transports should be looked up automatically.
     */
    private boolean lookupTransportsAutomatically;

    /**
     * A flag indicating whether the landscape is binary.
     */
    private boolean binary;

    /**
     * A flag indicating whether we can transport objects in idempotent way in current landscape.
     */
    private boolean idempotent;

    /**
     * A flag indicating whether the landscape is archived.
     */
    private boolean archived;

    /**
     * Only the setter assigns this; the builder constructor leaves it null.
     */
    private Date archivedDate;

    /**
     * A flag indicating whether replication is enabled.
     */
    private boolean enableReplication;

    /**
     * A flag indicating whether naming validation is enabled.
     */
    private boolean enableNamingValidation;

    /**
     * Request id of the message sent to fetch external tickets.
     */
    private String fetchExternalTicketsSendMessageRequestId;

    /**
     * Execution time of scheduled transports.
     */
    private Date scheduledTransportsExecutionTime;

    /**
     * Serialized JSON that contains additional data about the landscape.
     */
    private String additionalData;

    /**
     * Id of organization that landscape belongs to.
     */
    @JsonIgnore
    private String organizationId;

    /**
     * Parsed form of additionalData, filled on first call to getDeserializedAdditionalData. Edits
     * made to it reach additionalData only after serializeAdditionalData() runs.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    /**
     * Platform of current landscape.
     */
    private Platform platform;

    /**
     * List of landscape items.
     */
    @EqualsAndHashCode.Include
    private List<LandscapeItem> landscapeItems;

    /**
     * List of reviewers assigned to the landscape.
     */
    private List<UserInfo> reviewers;

    /**
     * List of executors assigned to the landscape.
     */
    private List<UserInfo> executors;

    /**
     * List of developers assigned to the landscape.
     */
    private List<UserInfo> developers;

    /**
     * List of landscape successors.
     */
    @ToString.Exclude
    private List<Landscape> successors;

    /**
     * List of landscape predecessors.
     */
    @ToString.Exclude
    private List<Landscape> predecessors;

    // Lists are copied so that the landscape doesn't share them with the caller.
    @Builder(toBuilder = true)
    private Landscape(String id, String compositeLandscapeId, TransportWorkflow transportWorkflow, int orderNumber,
            String name, boolean useIntegratedTransportManagement, boolean requireTransportApproval,
            boolean lookupTransportsAutomatically, boolean binary, boolean idempotent, boolean enableReplication,
            String additionalData, String organizationId, Platform platform, List<LandscapeItem> landscapeItems,
            List<UserInfo> reviewers, List<UserInfo> executors, List<UserInfo> developers, List<Landscape> successors,
            List<Landscape> predecessors) {
        super(id);
        this.name = name;
        this.compositeLandscapeId = compositeLandscapeId;
        this.transportWorkflow = transportWorkflow;
        this.orderNumber = orderNumber;
        this.useIntegratedTransportManagement = useIntegratedTransportManagement;
        this.requireTransportApproval = requireTransportApproval;
        this.lookupTransportsAutomatically = lookupTransportsAutomatically;
        this.binary = binary;
        this.idempotent = idempotent;
        this.enableReplication = enableReplication;
        this.additionalData = additionalData;
        this.organizationId = organizationId;
        this.platform = platform;
        // A null argument leaves the field null; the matching getter turns it into an empty list
        // on first access.
        if (landscapeItems != null) {
            this.landscapeItems = new ArrayList<>(landscapeItems);
        }
        if (reviewers != null) {
            this.reviewers = new ArrayList<>(reviewers);
        }
        if (executors != null) {
            this.executors = new ArrayList<>(executors);
        }
        if (developers != null) {
            this.developers = new ArrayList<>(developers);
        }
        if (successors != null) {
            this.successors = new ArrayList<>(successors);
        }
        if (predecessors != null) {
            this.predecessors = new ArrayList<>(predecessors);
        }
    }

    /**
     * The empty list is stored in the field, not just returned, so callers can add to the result
     * and the additions stay on the landscape; the executor and developer getters below work the
     * same way.
     */
    public List<UserInfo> getReviewers() {
        if (reviewers == null) {
            reviewers = new ArrayList<>();
        }
        return reviewers;
    }

    public List<UserInfo> getExecutors() {
        if (executors == null) {
            executors = new ArrayList<>();
        }
        return executors;
    }

    public List<UserInfo> getDevelopers() {
        if (developers == null) {
            developers = new ArrayList<>();
        }
        return developers;
    }

    /**
     * Sorts the stored list in place, so lists obtained earlier, and subList views, see the new
     * order. For example, order numbers 0, 2, 1 fail the check at 2 > 1 and are sorted to 0, 1, 2.
     */
    public List<LandscapeItem> getLandscapeItems() {
        if (landscapeItems == null) {
            landscapeItems = new ArrayList<>();
        }

        boolean alreadySorted = true;
        // With zero or one item the bound is -1 or 0, so the loop does not run and no sort
        // happens. Equal order numbers count as sorted, and List.sort is stable, so tied items
        // keep their current relative order.
        for (int i = 0; i < landscapeItems.size() - 1; i++) {
            if (landscapeItems.get(i).getOrderNum() > landscapeItems.get(i + 1).getOrderNum()) {
                alreadySorted = false;
                break;
            }
        }

        if (!alreadySorted) {
            landscapeItems.sort(Comparator.comparing(LandscapeItem::getOrderNum));
        }

        return landscapeItems;
    }

    @JsonIgnore
    public Map<String, LandscapeItem> getLandscapeItemsMap() {
        // Rebuilt on every call, so each id lookup costs a full pass over the items. LinkedHashMap
        // keeps the sorted item order, and when two items share an id the first one wins.
        return getLandscapeItems().stream()
            .collect(
                Collectors.toMap(
                    LandscapeItem::getId,
                    Function.identity(),
                    (currentItem, duplicatedItem) -> currentItem,
                    LinkedHashMap::new
                )
            );
    }

    /**
     * Works through the sorted list: the id lookup runs getLandscapeItems first, then indexOf
     * searches the same list. With items A(0), B(1), C(2), asking for C gives index 2 and returns
     * B; asking for A gives index 0 and throws.
     */
    public LandscapeItem getPrevLandscapeItem(String targetLandscapeItemId) {
        LandscapeItem targetLandscapeItem = getLandscapeItemById(targetLandscapeItemId);
        int targetLandscapeItemIndex = landscapeItems.indexOf(targetLandscapeItem);
        if (targetLandscapeItemIndex == 0) {
            throw new IllegalArgumentException(
                "Provided landscape item id is related to source landscape item, it doesn't have previous landscape item"
            );
        }
        return landscapeItems.get(targetLandscapeItemIndex - 1);
    }

    /**
     * Never returns null; an unknown id raises IllegalArgumentException.
     */
    public LandscapeItem getLandscapeItemById(String landscapeItemId) {
        LandscapeItem targetLandscapeItem = getLandscapeItemsMap().get(landscapeItemId);
        return Optional.ofNullable(targetLandscapeItem)
            .orElseThrow(() -> new IllegalArgumentException(String.format("Landscape item with id %s wasn't found in current landscape", landscapeItemId)));
    }

    /**
     * An empty item list makes get(0) throw IndexOutOfBoundsException.
     */
    public LandscapeItem getSourceLandscapeItem() {
        return getLandscapeItems().get(0);
    }

    /**
     * Needs at least two items; with only a source item, get(1) throws.
     */
    public LandscapeItem getFirstTargetLandscapeItem() {
        return getLandscapeItems().get(1);
    }

    /**
     * getLandscapeItems() runs before the size argument is read, so the field is non-null by then.
     * The result is a view backed by the stored list, and a one-item landscape gives subList(1,
     * 1), which is empty.
     */
    public List<LandscapeItem> getTargetLandscapeItems() {
        return getLandscapeItems().subList(1, landscapeItems.size());
    }

    /**
     * A true landscape flag always wins. When it is false and the landscape is a binary CPI one,
     * the first target item's flag decides: flag false, CPI, binary, item 1 requiring approval
     * gives true. Any other platform returns the plain flag.
     */
    public boolean isRequireTransportApproval() {
        if (!requireTransportApproval && Platform.CPI == getPlatform() && isBinary()) {
            return getFirstTargetLandscapeItem().isRequireApproval();
        }
        return requireTransportApproval;
    }

    @JsonIgnore
    public Set<String> getTagIds() {
        // Collected into a set, so items sharing a tag yield one entry.
        return getLandscapeItems().stream().map(LandscapeItem::getTagId).collect(Collectors.toSet());
    }

    /**
     * Any JacksonException becomes a DataSerializationException whose message includes the
     * object's toString.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for Landscape model.", additionalData), ex);
        }
    }

    /**
     * A null string gives a fresh AdditionalData with its field defaults: empty mapping rules, an
     * empty replacement rule list and a default email config. Malformed JSON raises
     * DataDeserializationException.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for Landscape model.", serializedAdditionalData), ex
            );
        }
    }

    /**
     * Returns the same cached object on every call, so edits to it persist in memory until
     * setAdditionalData discards them.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    /**
     * Clearing the cache first makes the next getDeserializedAdditionalData parse the new string.
     * Without it, the stale parsed object would still be returned.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Call this after changing the object from getDeserializedAdditionalData; otherwise the string
     * form, which is the only one written to JSON, keeps the old settings.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * Scans items in sorted order and returns the first match. Unlike getLandscapeItemById, it
     * returns null instead of throwing when nothing matches.
     */
    public LandscapeItem getLandscapeItemByAgentId(String agentId) {
        LandscapeItem foundLandscapeItem = null;
        for (LandscapeItem landscapeItem : getLandscapeItems()) {
            if (landscapeItem.getAgentId().equals(agentId)) {
                foundLandscapeItem = landscapeItem;
                break;
            }
        }
        return foundLandscapeItem;
    }

    public List<Landscape> getSuccessors() {
        if (successors == null) {
            successors = new ArrayList<>();
        }
        return successors;
    }

    public List<Landscape> getPredecessors() {
        if (predecessors == null) {
            predecessors = new ArrayList<>();
        }
        return predecessors;
    }

    /**
     * A null list is a no-op; otherwise each landscape is trimmed in turn.
     */
    public static void trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors(List<Landscape> landscapes) {
        if (landscapes == null) {
            return;
        }

        for (Landscape landscape : landscapes) {
            landscape.trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors();
        }
    }

    /**
     * Clears the neighbour lists of each direct predecessor and successor, so the graph reachable
     * from this landscape is one level deep. It mutates the neighbour objects themselves, so any
     * other holder of those objects sees the links gone too.
     */
    public void trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors() {
        cleanSuccessorsAndPredecessors(getPredecessors());
        cleanSuccessorsAndPredecessors(getSuccessors());
    }

    @JsonIgnore
    public String getSourceAgentId() {
        return getSourceLandscapeItem().getAgentId();
    }

    @JsonIgnore
    public String getSourceAgentSystemId() {
        return getSourceLandscapeItem().getAgentSystemId();
    }

    @JsonIgnore
    public Platform getSourceAgentPlatform() {
        // Null when the source item carries no agent object.
        final var agent = getSourceLandscapeItem().getAgent();
        if (agent != null) {
            return agent.getPlatform();
        }
        return null;
    }

    @JsonIgnore
    public String getSourceLandscapeItemId() {
        return getSourceLandscapeItem().getId();
    }

    @JsonIgnore
    public String getFirstTargetLandscapeItemId() {
        return getFirstTargetLandscapeItem().getId();
    }

    @JsonIgnore
    public String getFirstTargetAgentSystemId() {
        return getFirstTargetLandscapeItem().getAgentSystemId();
    }

    /**
     * Guard only; the instance caller passes getter results, which are never null.
     */
    private void cleanSuccessorsAndPredecessors(List<Landscape> landscapes) {
        if (landscapes == null) {
            return;
        }

        for (Landscape landscape : landscapes) {
            // The getters create empty lists on null neighbour fields, so clear() is always called
            // on a real list.
            landscape.getPredecessors().clear();
            landscape.getSuccessors().clear();
        }
    }

    public boolean isHasSuccessorsOrPredecessors() {
        // Reads the fields directly, so unlike the getters it does not create empty lists; null
        // and empty both count as having none.
        return CollectionUtils.isNotEmpty(successors) || CollectionUtils.isNotEmpty(predecessors);
    }

    public boolean isCompositeWithLockedVersionWorkflow() {
        // A landscape without a composite id, or with a null workflow, satisfies neither this
        // check nor the latest-version one.
        return compositeLandscapeId != null
            && transportWorkflow == TransportWorkflow.LOCKED_VERSION;
    }

    public boolean isCompositeWithLatestVersionWorkflow() {
        return compositeLandscapeId != null
            && transportWorkflow == TransportWorkflow.LATEST_VERSION;
    }

    /**
     * For CPI, a binary landscape always uses its first target item and ignores the given id,
     * while a non-binary one looks the id up, and an unknown id throws IllegalArgumentException.
     * Only the non-binary case passes the item definition. Other platforms use the landscape-level
     * approval rule and reviewers, with no definition.
     */
    public LandscapeApprovalConfig getLandscapeApprovalConfig(String landscapeItemId) {
        if (getPlatform().equals(Platform.CPI)) {
            LandscapeItem targetLandscapeItem = isBinary() ? getFirstTargetLandscapeItem() : getLandscapeItemById(landscapeItemId);
            if (targetLandscapeItem == null) {
                throw new ApplicationModelException("Couldn't find landscape item by id " + landscapeItemId);
            }
            return new LandscapeApprovalConfig(
                targetLandscapeItem.isRequireApproval(),
                targetLandscapeItem.getReviewers(),
                !isBinary() ? targetLandscapeItem.getLandscapeItemDefinition() : null
            );
        }
        return new LandscapeApprovalConfig(isRequireTransportApproval(), getReviewers(), null);
    }

    /**
     * Settings bag stored as JSON in Landscape.additionalData. Fields without a custom getter use
     * Lombok accessors and may be null, while the list and map getters below replace null with a
     * stored empty collection.
     */
    @Getter
    @Setter
    @EqualsAndHashCode
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class AdditionalData implements Serializable {

        /**
         * Initialised so a new or default-parsed object always has mapping rules.
         */
        private ParameterMappingRules commonObjectNameMappingRules = new ParameterMappingRules();
        private List<String> transportReviewerEmails;
        private boolean defineVirtualLandscapeItemsManually;
        private boolean saveTransportConfigurationBeforeApproval;
        private boolean allowTransportOfOlderVersions;
        // Whether existing objects inherit composite source attributes by default.
        private boolean useInheritFromSourceByDefaultForExistingObjects;
        private boolean restrictExecution;
        private List<String> transportExecutorEmails;
        private boolean restrictAccess;
        private List<String> landscapeDevelopers;
        /**
         * Starts as an empty list, so callers can append without a null check unless a setter or
         * the all-args constructor passes null.
         */
        private List<ReplacementRule> replacementRules = new ArrayList<>();
        private TransportDenyingRules transportDenyingRules;
        /**
         * Deserialising into a LinkedHashMap keeps the event order from the JSON. The getter's
         * fallback is a HashMap, whose iteration order is unspecified.
         */
        @JsonDeserialize(as = LinkedHashMap.class)
        private Map<WebhookEventType, List<String>> webhookIntegrations;
        /**
         * Initialised so notification settings are present even when the JSON omits them.
         */
        private EmailNotificationConfig emailNotificationConfig = new EmailNotificationConfig();
        private List<String> transportValidationTags;
        private boolean useDefaultValueOfExternalizedParameters;
        private boolean setTransportConfigurationAsDefaultValuesForEdgeRuntime;

        private CommentPropagationPolicy commentPropagationPolicy;

        private boolean attachDependentObjectsForB2B;
        private boolean autoActivateB2bAgreements;
        private boolean customizeTpmImportSettings;
        private TpmImportSettings tpmImportSettings;
        private boolean suppressWarningsForAuxiliaryB2BObjects;
        private boolean allowB2bTransportOfDraftState;

        private boolean enableArchivingControl;
        private boolean enforceSenderPayloadArchiving;
        private boolean enforceReceiverPayloadArchiving;

        private String ticketPrefix;
        private String transportPrefix;

        /**
         * Stores the new list, so additions through the returned list are kept and later
         * serialised.
         */
        public List<String> getTransportReviewerEmails() {
            if (transportReviewerEmails == null) {
                transportReviewerEmails = new ArrayList<>();
            }
            return transportReviewerEmails;
        }

        public List<String> getTransportExecutorEmails() {
            if (transportExecutorEmails == null) {
                transportExecutorEmails = new ArrayList<>();
            }
            return transportExecutorEmails;
        }

        public List<String> getLandscapeDevelopers() {
            if (landscapeDevelopers == null) {
                landscapeDevelopers = new ArrayList<>();
            }
            return landscapeDevelopers;
        }

        /**
         * Stores the new map, so entries added through the returned map stay on the object.
         */
        public Map<WebhookEventType, List<String>> getWebhookIntegrations() {
            if (webhookIntegrations == null) {
                webhookIntegrations = new HashMap<>();
            }
            return webhookIntegrations;
        }

        /**
         * Wraps the raw field, so callers handle absence through Optional; the Lombok setter still
         * takes the plain value or null.
         */
        public Optional<TransportDenyingRules> getTransportDenyingRules() {
            return Optional.ofNullable(transportDenyingRules);
        }
    }
}
