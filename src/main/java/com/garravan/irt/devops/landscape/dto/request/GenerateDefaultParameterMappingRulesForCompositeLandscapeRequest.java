/*
 * Describes a platform, a transport workflow and an ordered list of environments for which default
 * parameter mapping rules of a composite landscape are generated, and validate checks that input.
 * The checks register their messages on one Validator and report them together in the final throw
 * call. Per-environment checks run only when the list is non-empty.
 */
package com.garravan.irt.devops.landscape.dto.request;

import com.garravan.irt.common.model.devops.Environment;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.util.Validator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import static java.lang.String.format;

@Getter
@Setter
@ToString
public class GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest {

    private Platform platform;

    private TransportWorkflow transportWorkflow;

    private List<Environment> environments;

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(
            IllegalArgumentException::new, true, "Request is not valid: "
        );
        validator.requireObjectIsNotNull(platform, "Platform must be defined");
        // The membership test runs only for a non-null platform, so a missing platform yields just
        // the "must be defined" message.
        if (platform != null) {
            validator.requireObjectMatchesCriteria(
                platform,
                Platform.getAvailablePlatformsForCompositeLandscape()::contains,
                format("Platform must be one of %s", Platform.getAvailablePlatformsForCompositeLandscape())
            );
        }
        validator.requireObjectIsNotNull(transportWorkflow, "Transport workflow must be defined");
        // At least two environments are required, so a single-environment list fails.
        validator.requireCollectionSizeMatchesCriteria(environments, size -> size > 1, "At least 2 environments must be defined");
        if (CollectionUtils.isNotEmpty(environments)) {
            Set<String> uniqueSystemDescriptions = new HashSet<>();
            for (int environmentIndex = 0; environmentIndex < environments.size(); environmentIndex++) {
                Environment environment = environments.get(environmentIndex);
                validator.requireObjectMatchesCriteria(
                    environment.getSystemId(),
                    StringUtils::isNotBlank,
                    format("System id must be defined for environment %d", environmentIndex)
                );
                validator.requireObjectMatchesCriteria(
                    environment.getSystemDescription(),
                    StringUtils::isNotBlank,
                    format("System description must be defined for environment %d", environmentIndex)
                );
                // Only non-blank descriptions are collected, so a blank one also shrinks the set
                // and triggers the uniqueness message besides its own.
                if (StringUtils.isNotBlank(environment.getSystemDescription())) {
                    uniqueSystemDescriptions.add(environment.getSystemDescription());
                }
            }
            // Uniqueness is judged by comparing the count of distinct non-blank descriptions with
            // the number of environments. For example, descriptions "A", "A", "B" give a set of 2
            // against 3 environments, which fails.
            validator.requireCollectionSizeMatchesCriteria(
                uniqueSystemDescriptions,
                size -> size.equals(CollectionUtils.size(environments)),
                "System descriptions must be unique"
            );
        }
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
