package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The SWC mapping of a PI/PO agent as a tracked object version: its ids, type, change date and
 * author, and the mapping itself.
 */
@Getter
@AllArgsConstructor
@ToString
public class SwcMappingProObject {

    private final String externalId;
    private final String externalVersionId;
    private final TrackedObjectType objectType;
    private final Date lastChangeDate;
    private final String changeBy;
    private final SwcMappingObjectDto swcMappingObjectDto;
}
