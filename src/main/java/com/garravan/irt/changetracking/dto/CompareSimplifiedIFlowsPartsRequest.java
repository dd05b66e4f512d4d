package com.garravan.irt.changetracking.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Two IFlow payloads and the names of the elements of them to compare.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class CompareSimplifiedIFlowsPartsRequest {

    private String oldPayloadId;
    private String newPayloadId;
    private List<String> elementNames = new ArrayList<>();
}
