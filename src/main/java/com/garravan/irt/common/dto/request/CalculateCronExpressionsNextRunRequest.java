package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Up to four agent cron expressions whose next run is computed; empty ones are skipped.
 */
@Getter
@Setter
@ToString
public class CalculateCronExpressionsNextRunRequest {

    private String synchronizationCronExpression;
    private String pollingCronExpression;
    private String monitoredMessagesPollingCronExpression;
    private String partialTestCaseRunningCronExpression;
}
