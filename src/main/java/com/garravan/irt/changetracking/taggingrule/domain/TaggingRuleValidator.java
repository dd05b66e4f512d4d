package com.garravan.irt.changetracking.taggingrule.domain;

import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.TaggingRuleDataExchange;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.exception.TaggingRuleDataExchangeException;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Checks a tagging rule before it is stored: a tag name, a platform, an object type supported for
 * tagging rules on that platform, an evaluator and a condition it can evaluate.
 */
@Component
public class TaggingRuleValidator {

    public void validateTaggingRuleDataExchange(TaggingRuleDataExchange taggingRuleDataExchange) {
        String tagName = taggingRuleDataExchange.getTagName();
        if (StringUtils.isBlank(tagName)) {
            throw new TaggingRuleDataExchangeException("Tagging rule without tag name");
        }
        if (taggingRuleDataExchange.getPlatform() == null) {
            throw new TaggingRuleDataExchangeException(String.format("Tagging rule %s: platform is not defined", tagName));
        }
        if (taggingRuleDataExchange.getObjectType() == null
            || !TrackedObjectType.getSupportedObjectTypesForTaggingRules(taggingRuleDataExchange.getPlatform()).contains(taggingRuleDataExchange.getObjectType())) {
            throw new TaggingRuleDataExchangeException(String.format(
                "Tagging rule %s: object type %s is not supported for platform %s",
                tagName, taggingRuleDataExchange.getObjectType(), taggingRuleDataExchange.getPlatform()
            ));
        }
        if (taggingRuleDataExchange.getEvaluatorType() == null) {
            throw new TaggingRuleDataExchangeException(String.format("Tagging rule %s: evaluator type is not defined", tagName));
        }
        if (StringUtils.isBlank(taggingRuleDataExchange.getCondition())) {
            throw new TaggingRuleDataExchangeException(String.format("Tagging rule %s: condition is not defined", tagName));
        }
        if (taggingRuleDataExchange.getEvaluatorType() == com.garravan.commons.fileevaluator.enumeration.EvaluatorType.REGEX) {
            try {
                Pattern.compile(taggingRuleDataExchange.getCondition());
            } catch (PatternSyntaxException ex) {
                throw new TaggingRuleDataExchangeException(String.format("Tagging rule %s: invalid regular expression: %s", tagName, ex.getMessage()), ex);
            }
        }
    }
}
