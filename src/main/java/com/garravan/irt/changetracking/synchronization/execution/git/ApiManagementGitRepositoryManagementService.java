package com.garravan.irt.changetracking.synchronization.execution.git;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.LoadedApiManagementObjectResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.apimanagementobjectmodel.ApiManagementObjectModel;
import com.hazelcast.map.IMap;

import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.eclipse.jgit.api.Git;
import org.springframework.stereotype.Service;

/**
 * Keeps the API Management content of an agent in its Git repository: each object in
 * apimanagement/&lt;object type&gt;/&lt;name&gt;/ (API proxies unpacked). Changes are made while
 * holding the repository; a failure becomes a warning of the synchronization.
 */
@Slf4j
@Service
public class ApiManagementGitRepositoryManagementService {

    static final String API_MANAGEMENT_FOLDER = "apimanagement";

    public void addApiManagementObjectToGitSynchronized(
        Git git,
        TrackedObject trackedObject,
        LoadedApiManagementObjectResult loadedApiManagementObjectResult,
        Agent agent,
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap,
        String synchronizationId
    ) {
        synchronized (git) {
            try {
                ApiManagementObjectModel model = loadedApiManagementObjectResult.getApiManagementObjectModel();
                Path folder = objectFolder(git, trackedObject);
                if (model.getBundledModel() != null && isZip(model.getBundledModel())) {
                    GitRepositoryFiles.replaceFolderWithArchive(git, folder, model.getBundledModel());
                } else {
                    MutablePair<String, byte[]> modelFile = model.getApiManagementObjectModel();
                    GitRepositoryFiles.deleteFolder(git, folder);
                    GitRepositoryFiles.writeFile(git, folder.resolve(modelFile.getLeft()), modelFile.getRight());
                }
            } catch (Exception ex) {
                GitRepositoryFiles.addWarning(cttSynchronizationResultMap, synchronizationId, String.format(
                    "Couldn't add %s %s of agent %s to the Git repository: %s",
                    trackedObject.getObjectType().getTitle(), trackedObject.getName(), agent.getSystemId(), ExceptionUtils.getRootCauseMessage(ex)
                ));
            }
        }
    }

    public void deleteFolderFromGitRepository(Git git, TrackedObject trackedObject, Agent agent) {
        synchronized (git) {
            try {
                GitRepositoryFiles.deleteFolder(git, objectFolder(git, trackedObject));
            } catch (Exception ex) {
                log.warn("Couldn't delete {} {} of agent {} from the Git repository: {}", trackedObject.getObjectType().getTitle(),
                    trackedObject.getName(), agent.getSystemId(), ExceptionUtils.getRootCauseMessage(ex));
            }
        }
    }

    private static Path objectFolder(Git git, TrackedObject trackedObject) {
        return GitRepositoryFiles.workTree(git)
            .resolve(API_MANAGEMENT_FOLDER)
            .resolve(trackedObject.getObjectType().name().toLowerCase())
            .resolve(trackedObject.getName().replaceAll("[\\\\/:*?\"<>|]", "_"));
    }

    private static boolean isZip(byte[] content) {
        return content.length > 3 && content[0] == 'P' && content[1] == 'K' && content[2] == 3 && content[3] == 4;
    }
}
