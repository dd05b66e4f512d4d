package com.garravan.irt.devops.transport.dto.request;

import com.garravan.irt.devops.transport.diff.ComparisonMode;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Which comparison of a target transport item's version to upload against the current target
 * version is asked for.
 */
@Getter
@Setter
@ToString
public class CompareObjectsRequest {

    private String targetTransportItemId;
    private ComparisonMode comparisonMode;
    /**
     * For the BPMN viewer: the iFlow elements to compare; empty compares all.
     */
    private List<String> elementNames = new ArrayList<>();
}
