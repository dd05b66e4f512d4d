package com.garravan.irt.ai.domain.iflow;

import java.util.Date;
import java.util.List;

/**
 * Filters of an iFlow search: exact filters (ids, names, packages, change date), an optional
 * natural-language semantic query and the agent scope. Null or empty filters add no condition.
 */
public record IflowSearchQuery(
    List<String> trackedObjectIds,
    List<String> names,
    List<String> packageNames,
    Date fromLastChangeDate,
    String semanticQuery,
    String agentSystemName,
    String agentId,
    boolean includeDescription
) {
}
