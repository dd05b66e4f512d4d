package com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject;

import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 view of the test configuration of an integration object.
 */
@Getter
@Setter
@ToString
public class TestConfigurationV1 {

    private String itemIgnoreExpressions;
    private String messagePropertiesIgnoreExpressions;
    private String orderExpressions;
    private CompareType comparisonStrategyType;
    private int resultNotificationDelay;
    private boolean runOnSenderScenario;
    private String senderScenarioId;
    private boolean testWithOrWithoutModulesAutomatically;
    private boolean testWithAgentSenderModules;
    private boolean testWithTransmissionNumberModule;
    private boolean stopMessageWhenProcessingIsFinished;
    private RunStepsSelectionStrategy runStepsSelectionStrategy;
    private Set<String> runStepsFilter;
    private boolean useOnlyFinishingRunSteps;
}
