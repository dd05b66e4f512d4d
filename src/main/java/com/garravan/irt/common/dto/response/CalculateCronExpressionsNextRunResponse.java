package com.garravan.irt.common.dto.response;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Next run (or the error message of an invalid expression) of each agent cron expression given.
 */
@Getter
@Setter
@ToString
public class CalculateCronExpressionsNextRunResponse {

    private String synchronizationNextRun;
    private String pollingNextRun;
    private String monitoredMessagesPollingNextRun;
    private String partialTestCaseRunningNextRun;
}
