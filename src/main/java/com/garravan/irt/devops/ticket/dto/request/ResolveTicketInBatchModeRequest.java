package com.garravan.irt.devops.ticket.dto.request;

import com.garravan.irt.devops.ticket.dto.TicketTransition;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The transitions chosen by the user for tickets that are resolved (or canceled) together, one
 * item per ticket.
 */
@Getter
@Setter
@ToString
public class ResolveTicketInBatchModeRequest {

    private List<Item> items = new ArrayList<>();

    /**
     * The transition chosen for one ticket.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Item {
        private String ticketId;
        private TicketTransition ticketTransition;
    }
}
