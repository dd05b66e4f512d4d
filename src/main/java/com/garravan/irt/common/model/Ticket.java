/*
 * Holds one ticket's data, including related landscapes, tags, transports and relations, with
 * annotated fields kept out of JSON. Extra data is stored as a JSON string in additionalData and
 * parsed on demand into a cached AdditionalData object. Writes through setAdditionalData drop the
 * cache; edits made on the cached object reach the string only when serializeAdditionalData() is
 * called. Dependency sets and the main landscape are derived on each call from the relations and
 * the ticket type.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.transport.Transport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

import tools.jackson.core.JacksonException;

@Getter
@Setter
@ToString(callSuper = true)
public class Ticket extends AbstractEntity {

    @JsonIgnore
    private String organizationId;
    private String testingTemplateId;
    private String name;
    private TicketType ticketType;
    private TicketStatus status;
    private String descriptionLog;
    private Date creationDate;
    private String createdBy;
    private String releaseId;
    private String assigneeEmail;
    private String technicalTicketId;
    private String externalTicketId;
    private String sourceLandscapeId;
    private String targetLandscapeId;
    private String migrationLandscapeId;
    /**
     * Raw JSON form of the extra data.
     */
    private String additionalData;
    /**
     * Parsed copy of additionalData; null means it has not been parsed since the string was last
     * set.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private String externalTicketLink;

    private List<TrackedObject> cttProObjects;

    private List<Tag> tags;

    @JsonIgnore
    private List<String> tagIds;

    private List<TestCase> testCases;

    private TestingTemplateRun lastTestingTemplateRun;

    private List<Alert> alerts;

    @JsonIgnore
    private List<TicketRelation> ticketRelations;

    private List<Transport> transports;

    private List<TicketShortInfo> ticketsRelatedToTheSameBatch;

    private TestingTemplate testingTemplate;

    private Landscape sourceLandscape;

    private Landscape targetLandscape;

    private Landscape migrationLandscape;

    private Release release;

    private String releaseTitle;
    private TestRunStatus lastRunStatus;
    private Set<String> targetSystemsToApplyImport;
    private boolean readyForImport;

    private String mainLandscapeName;

    @JsonIgnore
    private Map<String, String> transportIdToLandscapeItemIdMap;

    @JsonIgnore
    private List<LandscapeItem> landscapeItems;

    private String inboundMessage;

    private String createdByDisplayedName;

    /**
     * Parses once and then returns the same instance, so changes made to it stay in memory until
     * serializeAdditionalData() writes them back.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    /**
     * Jackson failures are wrapped in DataSerializationException, with the object's toString in
     * the message.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(
                String.format(
                    "Error occurred while serializing additional data %s for Ticket model.",
                    additionalData
                ),
                ex
            );
        }
    }

    /**
     * A null string gives a new empty AdditionalData instead of null; malformed JSON raises
     * DataDeserializationException carrying the raw text.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(
                String.format(
                    "Error occurred while deserializing additional data %s for Ticket model.",
                    serializedAdditionalData
                ),
                ex
            );
        }
    }

    public static void deserializeAdditionalData(Ticket ticket) {
        ticket.setDeserializedAdditionalData(deserializeAdditionalData(ticket.additionalData));
    }

    /**
     * Clearing the cache is required: without it the getter would keep returning data parsed from
     * the previous string.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * If the cache was never loaded, this parses first and then re-serializes, so a null
     * additionalData becomes the JSON of an empty AdditionalData.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * Keeps relations where this ticket is the first side and collects the second ticket's
     * technical id, in list order with duplicates merged; for ticket A with relations (A,B),
     * (A,C), (D,A) the result is {B, C}.
     */
    public Set<String> getDependsOnTechnicalTicketIds() {
        if (CollectionUtils.isEmpty(ticketRelations)) {
            return new LinkedHashSet<>();
        }

        Set<String> ticketIds = new LinkedHashSet<>();
        for (TicketRelation ticketRelation : ticketRelations) {
            if (ticketRelation.getFirstTicketId().equals(id)) {
                ticketIds.add(ticketRelation.getSecondTicket().getTechnicalTicketId());
            }
        }
        return ticketIds;
    }

    /**
     * Mirror of the method above: with the same relations (A,B), (A,C), (D,A) and this ticket A,
     * only (D,A) matches, giving {D}.
     */
    public Set<String> getDependentTechnicalTicketIds() {
        if (CollectionUtils.isEmpty(ticketRelations)) {
            return new LinkedHashSet<>();
        }

        Set<String> ticketIds = new LinkedHashSet<>();
        for (TicketRelation ticketRelation : ticketRelations) {
            if (ticketRelation.getSecondTicketId().equals(id)) {
                ticketIds.add(ticketRelation.getFirstTicket().getTechnicalTicketId());
            }
        }
        return ticketIds;
    }

    /**
     * DEVELOPMENT uses the target landscape and MIGRATION the migration landscape; any other type,
     * or a null type, yields null.
     */
    public Landscape getMainLandscape() {
        Landscape landscape = null;
        if (TicketType.DEVELOPMENT.equals(ticketType)) {
            landscape = targetLandscape;
        } else if (TicketType.MIGRATION.equals(ticketType)) {
            landscape = migrationLandscape;
        }
        return landscape;
    }

    /**
     * Uses the same type rule as getMainLandscape, applied to the id fields, so the two methods
     * must change together.
     */
    public String getMainLandscapeId() {
        String landscapeId = null;
        if (TicketType.DEVELOPMENT.equals(ticketType)) {
            landscapeId = targetLandscapeId;
        } else if (TicketType.MIGRATION.equals(ticketType)) {
            landscapeId = migrationLandscapeId;
        }
        return landscapeId;
    }

    /**
     * Never returns null, so addTag works on a fresh ticket; a null passed to the setter is
     * replaced on the next call.
     */
    public List<Tag> getTags() {
        if (tags == null) {
            tags = new ArrayList<>();
        }
        return tags;
    }

    /**
     * Same lazy creation as getTags, so callers can add transports without a null check.
     */
    public List<Transport> getTransports() {
        if (transports == null) {
            transports = new ArrayList<>();
        }
        return transports;
    }

    public void addTag(Tag tag) {
        getTags().add(tag);
    }

    /**
     * Annotated so the reference back to this ticket is left out of JSON output.
     */
    @JsonIgnore
    public Ticket getSelf() {
        return this;
    }

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public static class AdditionalData implements Serializable {

        /**
         * Still read and written as part of the JSON.
         */
        @Deprecated
        private String externalTicketId;
        private Set<String> sourceTrackedObjectGroupIds;

        /**
         * Creates an empty set on first access so callers can add ids directly.
         */
        public Set<String> getSourceTrackedObjectGroupIds() {
            if (sourceTrackedObjectGroupIds == null) {
                sourceTrackedObjectGroupIds = new HashSet<>();
            }
            return sourceTrackedObjectGroupIds;
        }
    }
}
