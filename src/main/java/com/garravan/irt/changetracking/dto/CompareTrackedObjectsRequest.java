package com.garravan.irt.changetracking.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Two tracked object versions to compare, with how to compare them.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class CompareTrackedObjectsRequest {

    private String firstObjectId;
    private String secondObjectId;
    private boolean keepOrderOfTrackedObjects;
    private boolean compareInternalPayloads;
}
