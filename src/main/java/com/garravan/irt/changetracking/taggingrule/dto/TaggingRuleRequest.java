package com.garravan.irt.changetracking.taggingrule.dto;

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
 * A tagging rule to create or update: the tag it sets, the objects it applies to, its condition
 * and the agents it runs on. The id is set only when an existing rule is updated.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TaggingRuleRequest {

    private String id;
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
    private List<String> agentIds = new ArrayList<>();
}
