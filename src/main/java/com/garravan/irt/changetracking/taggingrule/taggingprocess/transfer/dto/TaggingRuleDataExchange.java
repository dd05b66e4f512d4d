package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto;

import com.garravan.commons.fileevaluator.enumeration.EvaluatorType;
import com.garravan.irt.common.model.ctt.taggingrule.ObjectScopeCriteria;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A tagging rule as exported to and imported from a file: agents are named by their system ids,
 * so the file can be moved between organizations.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TaggingRuleDataExchange {

    private String tagName;
    private String displayedName;
    private String complexityRate;
    private String description;
    private TrackedObjectType objectType;
    private Platform platform;
    private EvaluatorType evaluatorType;
    private String condition;
    private boolean applyConditionToInternalPayload;
    private boolean applyOnSynchronization;
    private ObjectScopeCriteria objectScopeCriteria;
    private List<String> agentSystemIds = new ArrayList<>();
}
