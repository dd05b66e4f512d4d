package com.garravan.irt.rest.dto;

import java.util.EnumMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * What the current user may do per scope, returned with a response so the UI can enable or
 * disable actions.
 */
@Getter
@ToString
public class UserPermissions {

    private final Map<Scope, ScopePermissions> scopes = new EnumMap<>(Scope.class);

    /**
     * Ticket permissions: editing is allowed by the user's role, and work with the ticket's
     * landscape only when the role allows editing and the user has access to that landscape.
     */
    public static UserPermissions initForTickets(boolean editAllowedByRole, boolean canWorkWithLandscape) {
        UserPermissions userPermissions = new UserPermissions();
        userPermissions.scopes.put(Scope.TICKETS, new ScopePermissions(true, editAllowedByRole, editAllowedByRole && canWorkWithLandscape));
        return userPermissions;
    }

    @Getter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ScopePermissions {

        private boolean read;
        private boolean edit;
        private boolean workWithLandscape;
    }
}
