package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.Ticket;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The edited ticket; its id must be set.
 */
@Getter
@Setter
@ToString
public class UpdateTicketRequest {

    private Ticket ticket;
    private List<String> tagIds = new ArrayList<>();
}
