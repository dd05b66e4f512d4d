/*
 * Decides whether an integration flow belongs in documentation scope by matching its package name
 * (swcName) and flow name against two optional regex filters from an agent's additional data. A
 * filter counts only when isActiveRegexFilter finds it non-blank and not exactly .*; with no
 * active filter, every flow is in scope.
 */
package com.garravan.irt.service.iflowdocumentation;

import com.garravan.irt.common.model.Agent;

import java.util.regex.PatternSyntaxException;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@NoArgsConstructor
public final class IflowDocumentationScopeFilter {

    public static boolean hasActiveFilters(Agent.AdditionalData additionalData) {
        return hasActiveFilters(
            additionalData.getIflowDocumentationPackagesToIncludeRegex(),
            additionalData.getIflowDocumentationIflowsToIncludeRegex()
        );
    }

    public static boolean isInScope(String swcName, String iflowName, Agent.AdditionalData additionalData) {
        return isInScope(
            swcName,
            iflowName,
            additionalData.getIflowDocumentationPackagesToIncludeRegex(),
            additionalData.getIflowDocumentationIflowsToIncludeRegex()
        );
    }

    /**
     * Each active filter must match the whole name, as String.matches requires. For example,
     * packageRegex Sales.* accepts SalesOrders but not MySales. An inactive filter is skipped, and
     * an invalid pattern puts the flow out of scope instead of throwing.
     */
    public static boolean isInScope(String swcName, String iflowName, String packageRegex, String iflowRegex) {
        boolean packageFilterIsActive = isActiveRegexFilter(packageRegex);
        boolean iflowFilterIsActive = isActiveRegexFilter(iflowRegex);
        if (!packageFilterIsActive && !iflowFilterIsActive) {
            return true;
        }
        try {
            if (packageFilterIsActive && !swcName.matches(packageRegex)) {
                return false;
            }
            if (!iflowFilterIsActive) {
                return true;
            }
            return iflowName.matches(iflowRegex);
        } catch (PatternSyntaxException exception) {
            log.warn("#isInScope: invalid regex pattern, treating as not matched. Error: {}", exception.getMessage());
            return false;
        }
    }

    private static boolean hasActiveFilters(String packageRegex, String iflowRegex) {
        return isActiveRegexFilter(packageRegex) || isActiveRegexFilter(iflowRegex);
    }

    // A blank regex or ".*" matches everything, so it does not restrict the scope
    private static boolean isActiveRegexFilter(String regex) {
        return StringUtils.isNotBlank(regex) && !".*".equals(regex);
    }
}
