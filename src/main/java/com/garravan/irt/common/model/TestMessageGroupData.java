package com.garravan.irt.common.model;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One inbound message of a test run that is to be sent to the test system, with the polling
 * request that will collect its results. With partial test case running these wait in a queue per
 * test system (agent) until their part is sent.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class TestMessageGroupData extends AbstractEntity {

    private String organizationId;
    private String agentId;
    private String testRunId;
    private String inboundMessageId;
    private String messageGroupId;
    private String orderNumber;
    private String automaticMessagePollingRequestId;
    private boolean disableAutomaticPolling;
    private Date creationDate;
}
