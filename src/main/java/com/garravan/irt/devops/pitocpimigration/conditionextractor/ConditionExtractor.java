package com.garravan.irt.devops.pitocpimigration.conditionextractor;

import com.garravan.integration.directory.dto.Condition;
import com.garravan.integration.directory.dto.PrefixNamespaceMapping;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Turns a routing condition into one XPath test: blocks OR-ed, the conditions of a block AND-ed. The prefixes of
 * the XPaths are those of the configuration's prefix-namespace mapping, declared by the XSLT the test goes into.
 */
@RequiredArgsConstructor
public class ConditionExtractor {

    private final RoutingRuleToStringConverter routingRuleToStringConverter;

    /**
     * The test, or "" for no condition (the rule applies always).
     */
    public String extractConditionOrGetEmptyString(Condition condition, List<PrefixNamespaceMapping> prefixNamespaceMappings) {
        if (condition == null || CollectionUtils.isEmpty(condition.getAtomicConditionBlock())) {
            return "";
        }
        List<String> blocks = condition.getAtomicConditionBlock().stream()
            .filter(block -> CollectionUtils.isNotEmpty(block.getAtomicCondition()))
            .map(block -> block.getAtomicCondition().stream()
                .map(routingRuleToStringConverter::convert)
                .collect(Collectors.joining(" and ")))
            .toList();
        if (blocks.isEmpty()) {
            return "";
        }
        return blocks.size() == 1 ? blocks.get(0) : blocks.stream().map(block -> "(" + block + ")").collect(Collectors.joining(" or "));
    }
}
