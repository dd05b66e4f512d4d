package com.garravan.irt.service.agent.test;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1.Status;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1.SystemEntry;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1.Test;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Configuration test of PRO (SAP PI/PO) agents: checks that the Integration Directory and the
 * Enterprise Services Repository of the system answer to the agent's technical user.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProConfigurationTester {

    private static final Test DIRECTORY_ACCESS = Test.create(1, "Integration Directory Access");
    private static final Test REPOSITORY_ACCESS = Test.create(2, "Enterprise Services Repository Access");

    private static final String DIRECTORY_PATH = "/dir/start/index.jsp";
    private static final String REPOSITORY_PATH = "/rep/start/index.jsp";

    private final AgentMapper agentMapper;

    private final HttpClient httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(30))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    public TestConfigurationResultV1 testConnectionProperties(List<Agent> agents) {
        log.debug("#testConnectionProperties(List<Agent> agents): {}", agents);
        TestConfigurationResultV1 testConfigDto = new TestConfigurationResultV1();
        for (Agent agent : agents) {
            List<Test> tests = new ArrayList<>();
            Test directoryAccess = DIRECTORY_ACCESS.clone();
            Test repositoryAccess = REPOSITORY_ACCESS.clone();
            tests.add(directoryAccess);
            tests.add(repositoryAccess);
            String groupId = UUID.randomUUID().toString();
            tests.forEach(test -> test.setTestConfigurationRunId(groupId));

            String password = resolvePassword(agent);
            testAccess(directoryAccess, agent, password, DIRECTORY_PATH);
            testAccess(repositoryAccess, agent, password, REPOSITORY_PATH);

            testConfigDto.getEntries().add(new SystemEntry(agent.getSystemId(), groupId, tests));
        }
        return testConfigDto;
    }

    /**
     * The plain password: a "SECURED" stub means the stored (encrypted) one.
     */
    private String resolvePassword(Agent agent) {
        String password = agent.getPassword();
        if (Agent.PWD_STUB.equals(password) && agent.getId() != null) {
            Agent existentAgent = agentMapper.getById(agent.getId());
            password = existentAgent != null ? existentAgent.getPassword() : null;
        }
        if (StringUtils.isBlank(password)) {
            return password;
        }
        try {
            return GarravanCipher.create().decrypt(password);
        } catch (RuntimeException ex) {
            // not encrypted: a password typed in the form that was not saved yet
            return password;
        }
    }

    private void testAccess(Test testEntry, Agent agent, String password, String path) {
        testEntry.setStatus(Status.IN_PROGRESS);
        try {
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(URI.create(agent.getUrl() + path))
                .timeout(Duration.ofSeconds(60))
                .GET();
            if (StringUtils.isNotBlank(agent.getUsername())) {
                String credentials = agent.getUsername() + ":" + StringUtils.defaultString(password);
                requestBuilder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            HttpResponse<Void> response = httpClient.send(requestBuilder.build(), HttpResponse.BodyHandlers.discarding());
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                log.debug("Agent {} Configuration Test. {} answered with {}", agent.getSystemId(), path, response.statusCode());
                testEntry.setStatus(Status.SUCCESS);
            } else {
                testEntry.setStatus(Status.ERROR);
                testEntry.setErrorMsg(String.format("%s%s answered with HTTP status %d", agent.getUrl(), path, response.statusCode()));
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            testEntry.setStatus(Status.ERROR);
            testEntry.setErrorMsg(ExceptionUtils.getMessage(ex));
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing {}.", agent.getSystemId(), path, ex);
            testEntry.setStatus(Status.ERROR);
            testEntry.setErrorMsg(ExceptionUtils.getMessage(ex));
        } finally {
            testEntry.setFinished(true);
        }
    }
}
