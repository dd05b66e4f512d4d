package com.garravan.irt.testing.rest;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.testing.testcase.run.BeScenarioManagementService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The mock endpoint the receivers of iFlows tested with mock data call instead of their original
 * receivers (opened without logon by the security configuration): it answers the recorded answer
 * of the receiver of the step for the sent message of its SAP_MplCorrelationId, and refuses others.
 */
@Slf4j
@RestController
@RequestMapping("/api/cpi-testing-mock-data")
@RequiredArgsConstructor
public class CpiTestingMockDataController {

    private final BeScenarioManagementService beScenarioManagementService;

    @RequestMapping("/step/{stepId}")
    public byte[] answerStep(@PathVariable String stepId, @RequestHeader(value = "SAP_MplCorrelationId", required = false) String correlationId) {
        log.debug("/api/cpi-testing-mock-data/step/{}, correlation id {}", stepId, correlationId);
        BlobStoreEntry answer = beScenarioManagementService.getMockAnswer(stepId, correlationId);
        return answer != null && answer.getPayload() != null ? answer.getPayload() : new byte[0];
    }
}
