package com.garravan.irt.testing.rest.dto.polling;

import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.testing.polling.model.GlobalPollingRequest;
import com.garravan.irt.testing.polling.model.GlobalPollingRequestStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A polling request as the UI shows it: its progress together with the current state of its
 * test runs.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class GlobalPollingRequestForUI {

    private String id;
    private GlobalPollingRequestStatus status;
    private String createdBy;
    private Date creationDate;
    private Date finishDate;
    private String errorMessage;
    private List<String> testRunIds = new ArrayList<>();
    private List<String> polledTestRunIds = new ArrayList<>();
    private List<String> notPolledTestRunIds = new ArrayList<>();
    private List<TestRun> testRuns = new ArrayList<>();

    public static GlobalPollingRequestForUI build(GlobalPollingRequest pollingRequest, List<TestRun> testRuns) {
        GlobalPollingRequestForUI forUI = new GlobalPollingRequestForUI();
        forUI.setId(pollingRequest.getId());
        forUI.setStatus(pollingRequest.getStatus());
        forUI.setCreatedBy(pollingRequest.getCreatedBy());
        forUI.setCreationDate(pollingRequest.getCreationDate());
        forUI.setFinishDate(pollingRequest.getFinishDate());
        forUI.setErrorMessage(pollingRequest.getErrorMessage());
        forUI.setTestRunIds(new ArrayList<>(pollingRequest.getTestRunIds()));
        forUI.setPolledTestRunIds(new ArrayList<>(pollingRequest.getPolledTestRunIds()));
        forUI.setNotPolledTestRunIds(new ArrayList<>(pollingRequest.getNotPolledTestRunIds()));
        forUI.setTestRuns(testRuns);
        return forUI;
    }
}
