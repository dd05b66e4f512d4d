/*
 * Ticket types come in two groups: deprecated common-workflow types, and the DEVELOPMENT and
 * MIGRATION transport types. fromValue reads them from JSON in the same way as the status enums.
 * Each type exposes the ids of the TicketStatus group it may use.
 */
package com.garravan.irt.common.model.enumeration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import tools.jackson.databind.JsonNode;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum TicketType {

    /* types are used and managed by common workflow */
    @Deprecated INCIDENT("Incident"),
    @Deprecated SERVICE_REQUEST("Service Request"),
    @Deprecated CHANGE_REQUEST("Change Request"),
    @Deprecated GAP("Gap"),

    /* types are used and managed by transport
       between development and migration environments
     */
    DEVELOPMENT("Development"),
    MIGRATION("Migration");

    @Getter
    private String name;

    TicketType(String name) {
        this.name = name;
    }

    /**
     * A string matches a constant name, an object's "id" is checked before its "name" (the display
     * name), and no match gives null.
     */
    @JsonCreator
    public static TicketType fromValue(final JsonNode jsonNode) {
        for (TicketType ticketType : TicketType.values()) {
            switch (jsonNode.getNodeType()) {
                case STRING -> {
                    if (ticketType.name().equals(jsonNode.asString())) {
                        return ticketType;
                    }
                }
                case OBJECT -> {
                    if (jsonNode.has("id")) {
                        if (ticketType.getId().equals(jsonNode.get("id").asString())) {
                            return ticketType;
                        }
                    } else if (jsonNode.has("name")) {
                        if (ticketType.name.equals(jsonNode.get("name").asString())) {
                            return ticketType;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Fresh array on each call, in this order; TicketStatus.usedByTypes returns it for every
     * common workflow status.
     */
    public static TicketType[] commonTypes() {
        return new TicketType[]{
                INCIDENT, CHANGE_REQUEST, SERVICE_REQUEST, GAP
        };
    }

    public String getId() {
        return this.name();
    }

    @JsonIgnore
    private TicketStatus[] availableStatuses() {
        // The switch expression is exhaustive, so a new type will not compile until it is given a
        // status group here.
        return switch (this) {
            case INCIDENT, SERVICE_REQUEST, CHANGE_REQUEST, GAP -> TicketStatus.commonWorkflowStatuses();
            case DEVELOPMENT -> TicketStatus.developmentWorkflowStatuses();
            case MIGRATION -> TicketStatus.migrationWorkflowStatuses();
        };
    }

    /**
     * Converts the chosen group to constant names, for example MIGRATION gives ["PREPARED",
     * "IN_TRANSPORT", "MIGRATED"].
     */
    public List<String> getIdsOfAvailableStatuses() {
        List<String> idsOfAvailableStatuses = new ArrayList<>();
        for (TicketStatus availableStatus : availableStatuses()) {
            idsOfAvailableStatuses.add(availableStatus.getId());
        }
        return idsOfAvailableStatuses;
    }
}
