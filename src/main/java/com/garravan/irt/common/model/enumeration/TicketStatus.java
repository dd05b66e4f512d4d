/*
 * Ticket statuses come in two groups: a deprecated group for the common workflow and a transport
 * group for development and migration tickets. Each status has a display name, JSON reading by
 * constant name, id or display name, and grouping helpers. The group arrays are built new on each
 * call, so callers may change them freely. usedByTypes maps each status to the TicketType values
 * that use it, while TicketType keeps its own status lists, so a change on one side needs checking
 * against the other.
 */
package com.garravan.irt.common.model.enumeration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

import tools.jackson.databind.JsonNode;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum TicketStatus {

    /* statuses are used and managed by common workflow */
    @Deprecated TO_DO("To Do"),
    @Deprecated IN_PROGRESS("In Progress"),
    @Deprecated BLOCKED("Blocked"),
    @Deprecated IN_REVIEW("In Review"),
    @Deprecated DONE("Done"),
    @Deprecated RESOLVED("Resolved"),
    @Deprecated CLOSED("Closed"),

    /* statuses are used and managed by transport
       between development and migration environments
     */
    PREPARED("Prepared"),
    IN_DEVELOPMENT("In development"),
    IN_TRANSPORT("In transport"),
    MIGRATED("Migrated"),
    COMPLETED("Completed"),
    CANCELED("Canceled");

    /**
     * Display name, for example "In development"; getId and the string and "id" lookups use the
     * constant name "IN_DEVELOPMENT" instead.
     */
    @Getter
    private String name;

    TicketStatus(String name) {
        this.name = name;
    }

    /**
     * Follows the same rules as the other enums here: a string matches a constant name, an
     * object's "id" is checked before its "name", and no match gives null.
     */
    @JsonCreator
    public static TicketStatus fromValue(final JsonNode jsonNode) {
        for (TicketStatus ticketStatus : TicketStatus.values()) {
            switch (jsonNode.getNodeType()) {
                case STRING -> {
                    if (ticketStatus.name().equals(jsonNode.asString())) {
                        return ticketStatus;
                    }
                }
                case OBJECT -> {
                    if (jsonNode.has("id")) {
                        if (ticketStatus.getId().equals(jsonNode.get("id").asString())) {
                            return ticketStatus;
                        }
                    } else if (jsonNode.has("name")) {
                        if (ticketStatus.name.equals(jsonNode.get("name").asString())) {
                            return ticketStatus;
                        }
                    }
                }
            }
        }

        return null;
    }

    public static TicketStatus[] commonWorkflowStatuses() {
        return new TicketStatus[]{
                TO_DO, IN_PROGRESS, BLOCKED, IN_REVIEW, DONE, RESOLVED, CLOSED
        };
    }

    public static TicketStatus[] developmentWorkflowStatuses() {
        return new TicketStatus[]{
                IN_DEVELOPMENT, IN_TRANSPORT, COMPLETED
        };
    }

    public static TicketStatus[] migrationWorkflowStatuses() {
        return new TicketStatus[]{
                PREPARED, IN_TRANSPORT, MIGRATED
        };
    }

    /**
     * Collects final states from both groups, CANCELED among them.
     */
    public static TicketStatus[] finalStatuses() {
        return new TicketStatus[]{DONE, RESOLVED, CLOSED, MIGRATED, COMPLETED, CANCELED};
    }

    /**
     * Keeps declaration order. With no arguments it returns every constant, and repeated arguments
     * change nothing because they go into a set. For example, valuesExcept(finalStatuses()) leaves
     * TO_DO, IN_PROGRESS, BLOCKED, IN_REVIEW, PREPARED, IN_DEVELOPMENT and IN_TRANSPORT.
     */
    public static List<TicketStatus> valuesExcept(TicketStatus... excludedStatuses) {
        Set<TicketStatus> excludedStatusSet = new HashSet<>(Arrays.asList(excludedStatuses));
        return Arrays.stream(values())
                .filter(ticketStatus -> !excludedStatusSet.contains(ticketStatus))
                .collect(Collectors.toList());
    }

    /**
     * Case-insensitive match on the constant name, not the display name, so "in_dev" finds
     * IN_DEVELOPMENT while "in dev" finds nothing; an empty string returns every status.
     */
    public static List<TicketStatus> filterTicketStatusesByPartialName(String partialName) {
        return Arrays.stream(TicketStatus.values())
                .filter(ticketStatus -> ticketStatus.name().toLowerCase().contains(partialName.toLowerCase()))
                .collect(Collectors.toList());
    }

    public String getId() {
        return this.name();
    }

    @JsonIgnore
    public TicketType[] usedByTypes() {
        // The switch expression must cover every constant, so a new status fails to compile until
        // its ticket types are given here.
        return switch (this) {
            case TO_DO, IN_PROGRESS, BLOCKED, IN_REVIEW, DONE, RESOLVED, CLOSED -> TicketType.commonTypes();
            case PREPARED, MIGRATED -> new TicketType[]{TicketType.MIGRATION};
            case IN_TRANSPORT, CANCELED -> new TicketType[]{TicketType.MIGRATION, TicketType.DEVELOPMENT};
            case IN_DEVELOPMENT, COMPLETED -> new TicketType[]{TicketType.DEVELOPMENT};
        };
    }

    /**
     * Turns usedByTypes into constant names, for example IN_TRANSPORT gives ["MIGRATION",
     * "DEVELOPMENT"]; as a bean getter it becomes a property of the JSON object.
     */
    public List<String> getUsedByTypeIds() {
        List<String> usedByTypeIds = new ArrayList<>();
        for (TicketType ticketType : usedByTypes()) {
            usedByTypeIds.add(ticketType.getId());
        }
        return usedByTypeIds;
    }
}
