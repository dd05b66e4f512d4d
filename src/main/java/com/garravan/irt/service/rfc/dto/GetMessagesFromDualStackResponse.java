package com.garravan.irt.service.rfc.dto;

import com.garravan.irt.pro.integration.jco.dto.AbapMessageEntry;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The message entries a dual-stack system listed, with the timestamp to use as the right bound of
 * the date filter of a follow-up query.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GetMessagesFromDualStackResponse {

    private List<AbapMessageEntry> messageEntries;
    private String dateFilterRightBound;
}
