package com.garravan.irt.git;

import com.garravan.irt.common.dto.gitpipelines.GitPipelineValidationResult;
import com.garravan.irt.common.dto.gitpipelines.GitPipelineValidationResult.Status;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.GitPipelineValidationServiceFacade;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Reads the result a Git pipeline left for an iFlow: the file pipeline-validation.txt in the
 * iFlow's folder (artifacts/&lt;package&gt;/&lt;iFlow&gt;/) of the default branch of the agent's
 * Git remote. The remote is fetched into a bare copy of its own, next to the working folders of
 * the synchronization, so a running synchronization is not disturbed. The file's text gives the
 * status: FAILED when it names FAILED, else WARNING when it names WARNING, else SUCCESS when it
 * names SUCCESS; a file naming none of them is a warning.
 */
@Slf4j
@Service
public class GitPipelineValidationService implements GitPipelineValidationServiceFacade {

    static final String PIPELINE_VALIDATION_FILE_NAME = "pipeline-validation.txt";
    private static final String ARTIFACTS_FOLDER = "artifacts";

    private final Path repositoriesFolder;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final AgentDao agentDao;
    private final LicenseService licenseService;

    public GitPipelineValidationService(
        @Value("${irt.ctt.git-repositories-folder:${java.io.tmpdir}/irt-git-repositories}") String repositoriesFolder,
        TrackedObjectSearchService trackedObjectSearchService,
        AgentDao agentDao,
        LicenseService licenseService
    ) {
        this.repositoriesFolder = Paths.get(repositoriesFolder);
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.agentDao = agentDao;
        this.licenseService = licenseService;
    }

    /**
     * The validation result of the tracked iFlow; the Git integration licence is checked when
     * the iFlow's agent has Git integration enabled.
     */
    public GitPipelineValidationResult getPipelineValidationResult(String trackedObjectId, String organizationId) {
        TrackedObject iFlow = trackedObjectSearchService.getObjectByIdAndOrganizationId(trackedObjectId, organizationId, false);
        if (iFlow == null) {
            throw new ObjectNotFoundException(String.format("Tracked object %s not found", trackedObjectId));
        }
        Agent agent = agentDao.getByIdAndOrganizationId(iFlow.getAgentId(), organizationId, false);
        if (agent == null) {
            throw new ObjectNotFoundException(String.format("Agent %s not found", iFlow.getAgentId()));
        }
        if (agent.getDeserializedAdditionalData().isGitIntegrationEnabled()) {
            licenseService.validateGitIntegrationLicenseEndDate(organizationId, false);
        }
        return getPipelineValidationResult(agent, iFlow);
    }

    @Override
    public GitPipelineValidationResult getPipelineValidationResult(Agent agent, TrackedObject iFlow) {
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        if (!additionalData.isGitIntegrationEnabled() || StringUtils.isBlank(additionalData.getGitRemoteUrl())) {
            return new GitPipelineValidationResult(Status.VALIDATION_DISABLED, null);
        }
        String content;
        try (Git git = openFetchedCopy(agent)) {
            content = readFile(git.getRepository(), iFlowFolder(iFlow) + "/" + PIPELINE_VALIDATION_FILE_NAME);
        } catch (Exception ex) {
            throw new ApplicationException(String.format("The Git repository of agent %s couldn't be read: %s",
                agent.getSystemId(), ExceptionUtils.getRootCauseMessage(ex)), ex);
        }
        if (content == null) {
            return new GitPipelineValidationResult(Status.FILE_NOT_FOUND, null);
        }
        return new GitPipelineValidationResult(getStatus(content), content);
    }

    static Status getStatus(String content) {
        String upperCaseContent = content.toUpperCase(Locale.ROOT);
        if (upperCaseContent.contains(Status.FAILED.name())) {
            return Status.FAILED;
        }
        if (upperCaseContent.contains(Status.WARNING.name())) {
            return Status.WARNING;
        }
        if (upperCaseContent.contains(Status.SUCCESS.name())) {
            return Status.SUCCESS;
        }
        return Status.WARNING;
    }

    /**
     * The bare copy of the agent's remote with its branches brought up to date.
     */
    private Git openFetchedCopy(Agent agent) throws Exception {
        File directory = repositoriesFolder.resolve(agent.getId() + "-pipeline-validation").toFile();
        CredentialsProvider credentials = credentials(agent);
        synchronized (this) {
            if (!new File(directory, "HEAD").exists()) {
                Files.createDirectories(directory.toPath());
                return Git.cloneRepository()
                    .setURI(agent.getDeserializedAdditionalData().getGitRemoteUrl())
                    .setDirectory(directory)
                    .setBare(true)
                    .setCredentialsProvider(credentials)
                    .call();
            }
            Git git = Git.open(directory);
            git.fetch()
                .setRemote("origin")
                .setRefSpecs(new RefSpec("+refs/heads/*:refs/heads/*"))
                .setCredentialsProvider(credentials)
                .call();
            return git;
        }
    }

    /**
     * The file's text on the default branch, or null when the branch or the file is absent.
     */
    private static String readFile(Repository repository, String path) throws Exception {
        ObjectId head = repository.resolve("HEAD");
        if (head == null) {
            return null;
        }
        try (RevWalk revWalk = new RevWalk(repository)) {
            try (TreeWalk treeWalk = TreeWalk.forPath(repository, path, revWalk.parseCommit(head).getTree())) {
                if (treeWalk == null) {
                    return null;
                }
                return new String(repository.open(treeWalk.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * The iFlow's folder as the synchronization writes it.
     */
    private static String iFlowFolder(TrackedObject iFlow) {
        String packageName = StringUtils.defaultIfBlank(
            iFlow.getDeserializedAdditionalData().getPackageTechnicalName(),
            StringUtils.defaultIfBlank(iFlow.getSwcName(), "_")
        );
        return ARTIFACTS_FOLDER + "/" + sanitize(packageName) + "/" + sanitize(iFlow.getName());
    }

    private static String sanitize(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private static CredentialsProvider credentials(Agent agent) {
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        String password = StringUtils.isNotBlank(additionalData.getGitPassword())
            ? GarravanCipher.create().decrypt(additionalData.getGitPassword())
            : "";
        return new UsernamePasswordCredentialsProvider(StringUtils.defaultString(additionalData.getGitUsername()), password);
    }
}
