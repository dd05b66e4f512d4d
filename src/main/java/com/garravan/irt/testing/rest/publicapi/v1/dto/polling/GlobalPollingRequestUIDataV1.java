package com.garravan.irt.testing.rest.publicapi.v1.dto.polling;

import com.garravan.irt.testing.polling.model.GlobalPollingRequestStatus;
import com.garravan.irt.testing.rest.dto.polling.GlobalPollingRequestForUI;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testrun.TestRunStructMapperV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testrun.TestRunV1;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 view of a polling request with the current state of its test runs.
 */
@Getter
@Setter
@ToString
public class GlobalPollingRequestUIDataV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String pollingRequestId;
    @Schema(description = "RUNNING, FINISHED, CANCELLED or FAILED", requiredMode = Schema.RequiredMode.REQUIRED)
    private GlobalPollingRequestStatus status;
    private String createdBy;
    private Date creationDate;
    private Date finishDate;
    private String errorMessage;
    @Schema(description = "Ids of the test runs of the request")
    private List<String> testRunIds = new ArrayList<>();
    @Schema(description = "Ids of the test runs polled so far")
    private List<String> polledTestRunIds = new ArrayList<>();
    @Schema(description = "Ids of the test runs that couldn't be polled (run or test system not found)")
    private List<String> notPolledTestRunIds = new ArrayList<>();
    private List<TestRunV1> testRuns = new ArrayList<>();

    public static GlobalPollingRequestUIDataV1 buildFromGlobalPollingRequest(GlobalPollingRequestForUI globalPollingRequestForUI) {
        if (globalPollingRequestForUI == null) {
            return null;
        }
        GlobalPollingRequestUIDataV1 dataV1 = new GlobalPollingRequestUIDataV1();
        dataV1.setPollingRequestId(globalPollingRequestForUI.getId());
        dataV1.setStatus(globalPollingRequestForUI.getStatus());
        dataV1.setCreatedBy(globalPollingRequestForUI.getCreatedBy());
        dataV1.setCreationDate(globalPollingRequestForUI.getCreationDate());
        dataV1.setFinishDate(globalPollingRequestForUI.getFinishDate());
        dataV1.setErrorMessage(globalPollingRequestForUI.getErrorMessage());
        dataV1.setTestRunIds(globalPollingRequestForUI.getTestRunIds());
        dataV1.setPolledTestRunIds(globalPollingRequestForUI.getPolledTestRunIds());
        dataV1.setNotPolledTestRunIds(globalPollingRequestForUI.getNotPolledTestRunIds());
        dataV1.setTestRuns(TestRunStructMapperV1.INSTANCE.testRunListToTestRunV1List(globalPollingRequestForUI.getTestRuns()));
        return dataV1;
    }
}
