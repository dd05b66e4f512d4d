package com.garravan.irt.common.model;

import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How the messages of a test are compared and ordered; the settings shared between test
 * configurations of integration objects and the stored comparison settings.
 */
@Data
@NoArgsConstructor
public class ComparisonSettings implements Serializable {

    private CompareType comparisonStrategyType = CompareType.AUTO;

    private String ediFunctionalGroupCorrelationKey;

    private String ediMessageCorrelationKey;

    private String itemIgnoreExpressions;

    private String messagePropertiesIgnoreExpressions;

    private String orderExpressions;

    private List<CollectionItemIdentificationRule> collectionItemIdentificationRules;

    private boolean useExpectedMessageEncodingDuringComparison;

    private boolean useAlphaNumericOrderNumber;

    private boolean dontCalculateOrderNumberForSingleEntry;

    private boolean ignoreXmlAttributes;

    private boolean compareXmlAttributes = true;

    private boolean trimWhitespacesInXmlBeforeComparison = true;

    private boolean testWithMockData;

    private RunStepsSelectionStrategy runStepsSelectionStrategy = RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS;

    private Set<String> runStepsFilter;

    private boolean useOnlyFinishingRunSteps;

    private List<DynamicProperty> additionalMessagePropertiesToSendWithTestMessage;

    private boolean dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending;

    private boolean validateReceiverIntegration;

    public Set<String> getRunStepsFilter() {
        if (runStepsFilter == null) {
            runStepsFilter = new HashSet<>();
        }
        return runStepsFilter;
    }

    public List<DynamicProperty> getAdditionalMessagePropertiesToSendWithTestMessage() {
        if (additionalMessagePropertiesToSendWithTestMessage == null) {
            additionalMessagePropertiesToSendWithTestMessage = new ArrayList<>();
        }
        return additionalMessagePropertiesToSendWithTestMessage;
    }
}
