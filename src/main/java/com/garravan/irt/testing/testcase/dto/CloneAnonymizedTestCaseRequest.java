package com.garravan.irt.testing.testcase.dto;

import com.garravan.irt.common.model.util.MessageMappingObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Cloning of a test case with anonymized payloads: the mappings applied to the fields of every
 * message, and whether a message whose mapping fails keeps its payload instead of failing the clone.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CloneAnonymizedTestCaseRequest {

    private List<MessageMappingObject> messageMappingObjects = new ArrayList<>();
    private boolean skipFailedAnonymizations;
}
