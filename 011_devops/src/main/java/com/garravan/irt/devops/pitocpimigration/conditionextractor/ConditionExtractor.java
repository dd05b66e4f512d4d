package com.garravan.irt.devops.pitocpimigration.conditionextractor;

import lombok.Data;

/**
 * TODO-DOC ConditionExtractor.
 */
@Data
public class ConditionExtractor {
}
