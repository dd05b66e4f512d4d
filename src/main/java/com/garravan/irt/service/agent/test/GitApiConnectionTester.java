package com.garravan.irt.service.agent.test;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1.Status;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1.Test;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.Collection;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/**
 * Tests the connection to the Git remote of an agent: lists the remote's references with the
 * agent's Git user and password.
 */
@Slf4j
public final class GitApiConnectionTester {

    private GitApiConnectionTester() {
    }

    /**
     * Marks the test successful when the remote answers, else failed with the cause.
     */
    public static void testGitApiConnection(Test testEntry, Agent agent) {
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        try {
            if (StringUtils.isBlank(additionalData.getGitRemoteUrl())) {
                throw new IllegalArgumentException("The Git repository URL is empty");
            }
            String password = StringUtils.isNotBlank(additionalData.getGitPassword())
                && !"SECURED".equals(additionalData.getGitPassword())
                ? GarravanCipher.create().decrypt(additionalData.getGitPassword())
                : "";
            Collection<Ref> refs = Git.lsRemoteRepository()
                .setRemote(additionalData.getGitRemoteUrl())
                .setCredentialsProvider(new UsernamePasswordCredentialsProvider(StringUtils.defaultString(additionalData.getGitUsername()), password))
                .call();
            log.debug("Agent {} Configuration Test. {} Git references were read.", agent.getSystemId(), refs.size());
            testEntry.setStatus(Status.SUCCESS);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while connecting to the Git repository.", agent.getSystemId(), ex);
            testEntry.setErrorMsg(String.format("%s: Error while connecting to the Git repository:\n%s", agent.getSystemId(), ExceptionUtils.getRootCause(ex)));
            testEntry.setStatus(Status.ERROR);
        }
        testEntry.setFinished(true);
    }
}
