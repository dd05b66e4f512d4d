package com.garravan.irt.devops.pitocpimigration.utils;

import lombok.Data;

/**
 * TODO-DOC MessageStatisticsOverviewCollector.
 */
@Data
public class MessageStatisticsOverviewCollector {
}
