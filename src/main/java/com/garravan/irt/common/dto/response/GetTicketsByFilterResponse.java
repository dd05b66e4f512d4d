package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.Ticket;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One page of tickets; the count of all matching tickets is null when it was not asked for.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GetTicketsByFilterResponse {

    private Integer countOfTicketsByFilter;
    private List<Ticket> tickets = new ArrayList<>();
}
