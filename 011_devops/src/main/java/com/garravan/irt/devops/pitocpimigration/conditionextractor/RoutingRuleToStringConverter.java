package com.garravan.irt.devops.pitocpimigration.conditionextractor;

import lombok.Data;

/**
 * TODO-DOC RoutingRuleToStringConverter.
 */
@Data
public class RoutingRuleToStringConverter {
}
