/*
 * Describes one system of a business entity together with its communications, each given by name,
 * alias, direction, adapter type and endpoint.
 */
package com.garravan.irt.service.b2b.businessentities.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class BusinessEntitySystemWithCommunications {

    private String systemId;
    private String systemName;
    private String systemAlias;
    private String systemTypeId;
    private String systemTypeName;
    private String systemPurpose;
    private List<Communication> communications;

    /**
     * Replaces a null list with an empty one and stores it, so callers can iterate or add without
     * a null check. The setter can still set null, which the next get undoes.
     */
    public List<Communication> getCommunications() {
        if (communications == null) {
            communications = new ArrayList<>();
        }
        return communications;
    }

    @Getter
    @Setter
    @ToString
    @AllArgsConstructor
    public static class Communication {
        private String communicationName;
        private String communicationAlias;
        private String communicationDirection;
        private String communicationAdapterType;
        private String communicationEndpoint;
    }
}
