package com.garravan.irt.changetracking.synchronization.process.steps;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.CpiTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.util.cipher.GarravanCipher;
import com.hazelcast.core.HazelcastInstance;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The Git repository an agent's synchronized content is kept in (when the agent has Git
 * integration enabled): opened or cloned in a working folder per agent before the run, and
 * committed and pushed to the agent's remote after it.
 */
@Slf4j
@Service
public class GitRepositoryManagementService {

    private final Path repositoriesFolder;
    private final TrackedObjectsSynchronizationProcessManager processManager;
    private final HazelcastInstance hazelcastInstance;
    private final CpiTrackedObjectSynchronizationService cpiTrackedObjectSynchronizationService;

    public GitRepositoryManagementService(
        @Value("${irt.ctt.git-repositories-folder:${java.io.tmpdir}/irt-git-repositories}") String repositoriesFolder,
        TrackedObjectsSynchronizationProcessManager processManager,
        HazelcastInstance hazelcastInstance,
        CpiTrackedObjectSynchronizationService cpiTrackedObjectSynchronizationService
    ) {
        this.repositoriesFolder = Paths.get(repositoriesFolder);
        this.processManager = processManager;
        this.hazelcastInstance = hazelcastInstance;
        this.cpiTrackedObjectSynchronizationService = cpiTrackedObjectSynchronizationService;
    }

    /**
     * The agent's repository, or null when Git integration is off. A repository that is not in
     * the working folder yet is cloned; when the remote can't be cloned (e.g. it is empty), a new
     * repository pointing to it is created and the run fills it completely.
     */
    public Git initializeGitRepositoryIfNecessary(@Header("agent") Agent agent, @Header("synchronizationId") String synchronizationId) {
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        if (!additionalData.isGitIntegrationEnabled() || StringUtils.isBlank(additionalData.getGitRemoteUrl())) {
            return null;
        }
        File workTree = repositoriesFolder.resolve(agent.getId()).toFile();
        try {
            if (new File(workTree, ".git").exists()) {
                Git git = Git.open(workTree);
                try {
                    git.pull().setCredentialsProvider(credentials(agent)).call();
                } catch (GitAPIException ex) {
                    log.warn("Couldn't pull the Git repository of agent {}: {}", agent.getSystemId(), ExceptionUtils.getRootCauseMessage(ex));
                }
                return git;
            }
            Files.createDirectories(workTree.toPath());
            try {
                return Git.cloneRepository()
                    .setURI(additionalData.getGitRemoteUrl())
                    .setDirectory(workTree)
                    .setCredentialsProvider(credentials(agent))
                    .call();
            } catch (GitAPIException ex) {
                log.info("The Git repository of agent {} couldn't be cloned ({}); a new one is initialized",
                    agent.getSystemId(), ExceptionUtils.getRootCauseMessage(ex));
                Git git = Git.init().setDirectory(workTree).call();
                git.remoteAdd().setName("origin").setUri(new URIish(additionalData.getGitRemoteUrl())).call();
                processManager.processSynchronizationResult(
                    synchronizationId,
                    result -> result.setInitializeGitRepository(true),
                    5, TimeUnit.MINUTES,
                    "Couldn't acquire a lock for synchronization result " + synchronizationId,
                    "Interrupted while updating synchronization result " + synchronizationId
                );
                return git;
            }
        } catch (Exception ex) {
            processManager.addWarningToSynchronizationResult(synchronizationId,
                "The Git repository couldn't be opened: " + ExceptionUtils.getRootCauseMessage(ex));
            return null;
        }
    }

    /**
     * Lists the Cloud Integration packages and artifacts of the repository in settings.irt.gradle.
     */
    public void updateSettingsIrtGradleFileInGitRepository(
        @Header("synchronizationId") String synchronizationId,
        @Header("git") Git git,
        @Header("agent") Agent agent
    ) throws IOException {
        if (git != null && agent.getPlatform() == Platform.CPI) {
            cpiTrackedObjectSynchronizationService.updateSettingsIrtGradleFileInGitRepository(synchronizationId, git, agent);
        }
    }

    /**
     * Commits the staged changes of the run and pushes them to the agent's remote; a failure
     * becomes a warning of the run. The repository is closed afterwards.
     */
    public void pushChangesToGit(
        @Header("synchronizationId") String synchronizationId,
        @Header("git") Git git,
        @Header("agent") Agent agent
    ) {
        if (git == null) {
            return;
        }
        try {
            if (!git.status().call().isClean()) {
                git.add().addFilepattern(".").call();
                git.commit().setMessage("Synchronization " + synchronizationId).setAuthor("IRT synchronization", "irt@localhost").call();
            }
            git.push().setCredentialsProvider(credentials(agent)).call();
        } catch (Exception ex) {
            CttSynchronizationResult result = hazelcastInstance
                .<String, CttSynchronizationResult>getMap(TrackedObjectsSynchronizationProcessManager.CTT_AGENT_SYNCHRONIZATION_RESULTS_MAP)
                .get(synchronizationId);
            if (result != null) {
                processManager.addWarningToSynchronizationResult(synchronizationId,
                    "The changes couldn't be pushed to the Git repository: " + ExceptionUtils.getRootCauseMessage(ex));
            }
        } finally {
            git.close();
        }
    }

    private static CredentialsProvider credentials(Agent agent) {
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        String password = StringUtils.isNotBlank(additionalData.getGitPassword())
            ? GarravanCipher.create().decrypt(additionalData.getGitPassword())
            : "";
        return new UsernamePasswordCredentialsProvider(StringUtils.defaultString(additionalData.getGitUsername()), password);
    }
}
