package com.garravan.irt.devops.landscape;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.devops.landscape.dto.request.TestParameterMappingRuleRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Tries parameter mapping rules on sample values.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ParameterMappingRulesTestingService {

    /**
     * JMS queue names of the runtime: up to 80 letters, digits and the characters _ . - / and :.
     */
    private static final Pattern QUEUE_NAME_PATTERN = Pattern.compile("^[A-Za-z0-9_.\\-/:]{1,80}$");

    private final LandscapeSearchService landscapeSearchService;

    /**
     * The target value the rule gives for the test value; the rule is validated first.
     */
    public String testParameterMappingRule(ParameterMappingRule parameterMappingRule, String testValue) {
        String validationErrors = parameterMappingRule.validate();
        if (StringUtils.isNotEmpty(validationErrors)) {
            throw new IllegalArgumentException(String.format("Parameter mapping rule is not valid: %s", validationErrors));
        }
        return parameterMappingRule.getTargetName(testValue);
    }

    /**
     * Checks the queue names the rule gives (for the test value) for each target of the
     * landscape; returns what is wrong with them, or null when they are valid.
     */
    public String validateQueueNames(TestParameterMappingRuleRequest request, String organizationId) {
        String targetValue = testParameterMappingRule(request.getParameterMappingRule(), request.getTestValue());
        List<String> problems = new ArrayList<>();
        if (targetValue == null || !QUEUE_NAME_PATTERN.matcher(targetValue).matches()) {
            problems.add(String.format(
                "Queue name '%s' is not valid: it must have 1 to 80 characters of letters, digits, '_', '.', '-', '/' or ':'",
                targetValue
            ));
        }
        if (StringUtils.isNotBlank(request.getLandscapeId())) {
            Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(request.getLandscapeId(), organizationId, false);
            if (landscape != null && landscape.isIdempotent() && StringUtils.equals(targetValue, request.getTestValue())) {
                problems.add(String.format(
                    "Queue name '%s' stays the same on the target, but source and target of landscape %s are the same system",
                    targetValue, landscape.getName()
                ));
            }
        }
        return problems.isEmpty() ? null : String.join("\n", problems);
    }
}
