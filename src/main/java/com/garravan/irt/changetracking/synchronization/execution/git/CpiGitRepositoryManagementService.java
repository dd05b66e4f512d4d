package com.garravan.irt.changetracking.synchronization.execution.git;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.cpiobjectmodel.ReceiverMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.hazelcast.map.IMap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.eclipse.jgit.api.Git;
import org.springframework.stereotype.Service;

/**
 * Keeps the Cloud Integration content of an agent in its Git repository: each package in
 * packages/&lt;package&gt;/, each artifact unpacked in artifacts/&lt;package&gt;/&lt;artifact&gt;/,
 * and settings.irt.gradle listing them. Changes to the work tree are made while holding the
 * repository, since the objects are synchronized in parallel; a failure becomes a warning of the
 * synchronization.
 */
@Slf4j
@Service
public class CpiGitRepositoryManagementService {

    static final String PACKAGES_FOLDER = "packages";
    static final String ARTIFACTS_FOLDER = "artifacts";
    static final String DOCUMENTATION_FILE_NAME = "DOCUMENTATION.md";

    public void addTrackedObjectToGitSynchronized(
        Git git,
        TrackedObject trackedObject,
        CpiObjectModel cpiObjectModel,
        Agent agent,
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap,
        String synchronizationId
    ) {
        synchronized (git) {
            try {
                if (trackedObject.getObjectType() == TrackedObjectType.PACKAGE) {
                    MutablePair<String, byte[]> modelXml = cpiObjectModel.getModelXml();
                    GitRepositoryFiles.writeFile(git, packageFolder(git, trackedObject.getName()).resolve(modelXml.getLeft()), modelXml.getRight());
                } else {
                    GitRepositoryFiles.replaceFolderWithArchive(git, artifactFolder(git, trackedObject), cpiObjectModel.getBundledModel());
                }
            } catch (Exception ex) {
                GitRepositoryFiles.addWarning(cttSynchronizationResultMap, synchronizationId, String.format(
                    "Couldn't add %s %s of agent %s to the Git repository: %s",
                    trackedObject.getObjectType().getTitle(), trackedObject.getName(), agent.getSystemId(), ExceptionUtils.getRootCauseMessage(ex)
                ));
            }
        }
    }

    /**
     * Writes a description of the iFlow (name, version, senders, receivers, last change) next to
     * its content.
     */
    public void buildIFlowDocumentationAndAddToGitSynchronized(
        Git git,
        TrackedObject trackedObject,
        Agent agent,
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap,
        String synchronizationId,
        boolean batchMode
    ) {
        synchronized (git) {
            try {
                GitRepositoryFiles.writeFile(
                    git,
                    artifactFolder(git, trackedObject).resolve(DOCUMENTATION_FILE_NAME),
                    buildIFlowDocumentation(trackedObject).getBytes(StandardCharsets.UTF_8)
                );
            } catch (Exception ex) {
                GitRepositoryFiles.addWarning(cttSynchronizationResultMap, synchronizationId, String.format(
                    "Couldn't add documentation of iFlow %s of agent %s to the Git repository: %s",
                    trackedObject.getName(), agent.getSystemId(), ExceptionUtils.getRootCauseMessage(ex)
                ));
            }
        }
    }

    public void deleteArtifactFolderFromGitRepository(Git git, TrackedObject trackedObject, Agent agent) {
        synchronized (git) {
            try {
                GitRepositoryFiles.deleteFolder(git, artifactFolder(git, trackedObject));
            } catch (Exception ex) {
                log.warn("Couldn't delete {} {} of agent {} from the Git repository: {}", trackedObject.getObjectType().getTitle(),
                    trackedObject.getName(), agent.getSystemId(), ExceptionUtils.getRootCauseMessage(ex));
            }
        }
    }

    public void deleteOldArtifactFolderFromGitRepository(Git git, TrackedObject trackedObject, Agent agent) {
        deleteArtifactFolderFromGitRepository(git, trackedObject, agent);
    }

    public void deletePackageFolderFromGitRepository(Git git, TrackedObject trackedObject, Agent agent) {
        synchronized (git) {
            try {
                GitRepositoryFiles.deleteFolder(git, packageFolder(git, trackedObject.getName()));
            } catch (Exception ex) {
                log.warn("Couldn't delete package {} of agent {} from the Git repository: {}", trackedObject.getName(),
                    agent.getSystemId(), ExceptionUtils.getRootCauseMessage(ex));
            }
        }
    }

    public void addPackagesToSettingIrtGradleFile(Set<String> packageNames, Path gitRepositoryPath) throws IOException {
        List<String> includes = packageNames.stream().map(name -> PACKAGES_FOLDER + ":" + name).toList();
        GitRepositoryFiles.updateSettingsFile(gitRepositoryPath, includes, Collections.emptyList());
    }

    public void addArtifactsToSettingIrtGradleFile(List<TrackedObject> artifacts, Path gitRepositoryPath) throws IOException {
        GitRepositoryFiles.updateSettingsFile(gitRepositoryPath, toIncludes(artifacts), Collections.emptyList());
    }

    public void deletePackagesAndArtifactsFromSettingIrtGradleFile(Path gitRepositoryPath, List<TrackedObject> deletedObjects) throws IOException {
        GitRepositoryFiles.updateSettingsFile(gitRepositoryPath, Collections.emptyList(), toIncludes(deletedObjects));
    }

    private static Collection<String> toIncludes(List<TrackedObject> trackedObjects) {
        List<String> includes = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            includes.add(trackedObject.getObjectType() == TrackedObjectType.PACKAGE
                ? PACKAGES_FOLDER + ":" + trackedObject.getName()
                : ARTIFACTS_FOLDER + ":" + packageName(trackedObject) + ":" + trackedObject.getName());
        }
        return includes;
    }

    private static Path packageFolder(Git git, String packageName) {
        return GitRepositoryFiles.workTree(git).resolve(PACKAGES_FOLDER).resolve(sanitize(packageName));
    }

    private static Path artifactFolder(Git git, TrackedObject trackedObject) {
        return GitRepositoryFiles.workTree(git).resolve(ARTIFACTS_FOLDER).resolve(sanitize(packageName(trackedObject))).resolve(sanitize(trackedObject.getName()));
    }

    private static String packageName(TrackedObject trackedObject) {
        return StringUtils.defaultIfBlank(
            trackedObject.getDeserializedAdditionalData().getPackageTechnicalName(),
            StringUtils.defaultIfBlank(trackedObject.getSwcName(), "_")
        );
    }

    private static String sanitize(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private static String buildIFlowDocumentation(TrackedObject iFlow) {
        TrackedObject.AdditionalData additionalData = iFlow.getDeserializedAdditionalData();
        StringBuilder documentation = new StringBuilder();
        documentation.append("# ").append(iFlow.getDisplayedName()).append("\n\n")
            .append("- Technical name: ").append(iFlow.getName()).append('\n')
            .append("- Package: ").append(packageName(iFlow)).append('\n')
            .append("- Version: ").append(StringUtils.defaultString(iFlow.getVersion())).append('\n')
            .append("- Last change: ").append(iFlow.getLastChangeDate()).append(" by ").append(StringUtils.defaultString(iFlow.getChangeBy())).append('\n');
        if (additionalData.getSenderMetadataList() != null && !additionalData.getSenderMetadataList().isEmpty()) {
            documentation.append("\n## Senders\n\n");
            for (SenderMetadata sender : additionalData.getSenderMetadataList()) {
                documentation.append("- ").append(StringUtils.defaultString(sender.getName()))
                    .append(" (").append(StringUtils.defaultString(sender.getComponentType())).append(")")
                    .append(StringUtils.isNotBlank(sender.getUrl()) ? ": " + sender.getUrl() : "").append('\n');
            }
        }
        if (additionalData.getReceiverMetadataList() != null && !additionalData.getReceiverMetadataList().isEmpty()) {
            documentation.append("\n## Receivers\n\n");
            for (ReceiverMetadata receiver : additionalData.getReceiverMetadataList()) {
                documentation.append("- ").append(StringUtils.defaultString(receiver.getName()))
                    .append(" (").append(StringUtils.defaultString(receiver.getComponentType())).append(")")
                    .append(StringUtils.isNotBlank(receiver.getUrl()) ? ": " + receiver.getUrl() : "").append('\n');
            }
        }
        return documentation.toString();
    }
}
