package com.garravan.irt.testing.polling.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A polling of the messages and results of test runs started by a user: which runs, who started
 * it, how far it got and how it ended.
 */
@Getter
@Setter
@ToString
public class GlobalPollingRequest implements Serializable {

    private final String id = UUID.randomUUID().toString();
    private final String organizationId;
    private final String createdBy;
    private final Date creationDate = new Date();
    private final List<String> testRunIds;
    private final List<String> polledTestRunIds = new CopyOnWriteArrayList<>();
    private final List<String> notPolledTestRunIds = new CopyOnWriteArrayList<>();
    private volatile GlobalPollingRequestStatus status = GlobalPollingRequestStatus.RUNNING;
    private volatile Date finishDate;
    private volatile String errorMessage;

    public GlobalPollingRequest(String organizationId, String createdBy, List<String> testRunIds) {
        this.organizationId = organizationId;
        this.createdBy = createdBy;
        this.testRunIds = new ArrayList<>(testRunIds);
    }
}
