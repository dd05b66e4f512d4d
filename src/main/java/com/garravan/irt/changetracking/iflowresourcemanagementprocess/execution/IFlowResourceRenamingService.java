package com.garravan.irt.changetracking.iflowresourcemanagementprocess.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.RenameIFlowResourceProcess;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.process.IflowResourceManagementProcessManager;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.event.Level;
import org.springframework.stereotype.Service;

/**
 * Renames a resource (script, mapping, schema, archive ...) of an iFlow on the Cloud Integration
 * tenant: the iFlow bundle is downloaded, the resource file renamed and every reference to it in
 * the text files of the bundle (BPMN model, parameters ...) updated, the bundle uploaded again and
 * the iFlow synchronized.
 */
@Slf4j
@Service("iFlowResourceRenamingService")
@RequiredArgsConstructor
public class IFlowResourceRenamingService {

    private static final String RESOURCES_FOLDER = "src/main/resources/";
    private static final Set<String> TEXT_FILE_EXTENSIONS = Set.of("iflw", "xml", "prop", "propdef", "mmap", "project", "mf", "json");

    private final IflowResourceManagementProcessManager processManager;
    private final IFlowResourceSynchronizationRequester synchronizationRequester;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final AgentSearchService agentSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;

    /**
     * Consumer of the event of the initial synchronization: renames, or fails the process when the
     * synchronization failed.
     */
    public void continueAfterInitialSynchronization(@Body SynchronizationFinishedEvent synchronizationFinishedEvent) {
        String processId = (String) synchronizationFinishedEvent.getEventHeaders().get(IFlowResourceSynchronizationRequester.PROCESS_ID_EVENT_HEADER);
        if (synchronizationFinishedEvent.isSynchronizationFailed()) {
            RenameIFlowResourceProcess process = processManager.getRenameIFlowResourceProcess(processId);
            finishWithError(process, String.format("Synchronization %s of the iFlow failed", synchronizationFinishedEvent.getSynchronizationId()));
            return;
        }
        renameIFlowResource(processId);
    }

    public void renameIFlowResource(@Body String processId) {
        RenameIFlowResourceProcess process = processManager.getRenameIFlowResourceProcess(processId);
        process.setStage(RenameIFlowResourceProcess.Stage.RENAMING_RESOURCE);
        process.syncResult();
        try {
            String organizationId = process.getOrganizationId();
            Agent agent = agentSearchService.getAgentByIdAndOrganizationId(process.getAgentId(), organizationId);
            TrackedObject iFlow = trackedObjectSearchService.getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(
                process.getIFlowName(), TrackedObjectType.CPI_IFLOW, agent.getId(), organizationId
            );
            if (iFlow == null) {
                throw new ApplicationException(String.format("Can't find iFlow '%s'", process.getIFlowName()));
            }
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
            String packageExternalId = iFlow.getDeserializedAdditionalData().getPackageExternalId();
            byte[] bundledModel = cpiIntegrationFlowClient.downloadIFlow(requestContext, packageExternalId, iFlow.getExternalId());

            String newResourceName = buildNewResourceName(process.getOldResourceName(), process.getInitialRequest().getNewName());
            process.setNewResourceName(newResourceName);
            byte[] renamedBundledModel = renameResourceInBundle(bundledModel, process.getOldResourceName(), newResourceName);
            process.logProgress(String.format("'%s' is renamed to '%s' in the bundle of iFlow '%s'", process.getOldResourceName(), newResourceName, iFlow.getName()));

            cpiIntegrationFlowClient.updateArtifact(requestContext, UpdateIFlowRequest.builder()
                .id(iFlow.getExternalId())
                .name(StringUtils.defaultIfBlank(iFlow.getDisplayedName(), iFlow.getName()))
                .packageExternalId(packageExternalId)
                .packageTechnicalName(iFlow.getSwcName())
                .bundledModel(renamedBundledModel)
                .comment(String.format("Resource %s renamed to %s", process.getOldResourceName(), newResourceName))
                .build());
            process.logProgress(String.format("iFlow '%s' is uploaded to the tenant", iFlow.getName()));

            process.setStage(RenameIFlowResourceProcess.Stage.POST_SYNCHRONIZATION);
            process.logProgress(String.format("Synchronization of iFlow '%s' is requested", iFlow.getName()));
            synchronizationRequester.synchronizeIFlow(process, null);

            process.setStage(RenameIFlowResourceProcess.Stage.RESOURCE_IS_RENAMED_SUCCESSFULLY);
            process.setFinished(true);
            process.logProgress("Renaming of the iFlow resource is finished");
            process.syncResult();
        } catch (Exception ex) {
            log.error("Renaming of iFlow resource failed, process {}", processId, ex);
            finishWithError(process, ex.getMessage());
        }
    }

    private static void finishWithError(RenameIFlowResourceProcess process, String errorMessage) {
        process.setStage(RenameIFlowResourceProcess.Stage.RENAMING_OF_RESOURCE_FAILED);
        process.setErrorMessage(errorMessage);
        process.setFinished(true);
        process.logProgress(Level.ERROR, "Renaming of the iFlow resource failed: " + errorMessage);
        process.syncResult();
    }

    /**
     * "script/a.groovy" with the new name "b" gives "script/b.groovy"; a new name with an
     * extension is taken as it is.
     */
    static String buildNewResourceName(String oldResourceName, String newName) {
        String folder = oldResourceName.contains("/") ? StringUtils.substringBeforeLast(oldResourceName, "/") + "/" : "";
        String oldFileName = StringUtils.substringAfterLast("/" + oldResourceName, "/");
        String newFileName = newName.trim();
        if (!newFileName.contains(".") && oldFileName.contains(".")) {
            newFileName = newFileName + "." + StringUtils.substringAfterLast(oldFileName, ".");
        }
        return folder + newFileName;
    }

    /**
     * Moves the resource entry (src/main/resources/&lt;resource name&gt;) to its new name and
     * replaces, in the text files, the references to it: the path, the file name and, for
     * references without extension (e.g. mappings), the path without extension.
     */
    static byte[] renameResourceInBundle(byte[] bundledModel, String oldResourceName, String newResourceName) throws IOException {
        Map<String, byte[]> entries = readEntries(bundledModel);
        String oldPath = RESOURCES_FOLDER + oldResourceName;
        String newPath = RESOURCES_FOLDER + newResourceName;
        if (!entries.containsKey(oldPath)) {
            throw new ApplicationException(String.format("The iFlow bundle has no resource %s", oldPath));
        }
        if (entries.containsKey(newPath)) {
            throw new ApplicationException(String.format("The iFlow already has a resource %s", newResourceName));
        }
        Map<String, String> oldToNewTokens = new LinkedHashMap<>();
        oldToNewTokens.put(oldResourceName, newResourceName);
        oldToNewTokens.put(StringUtils.substringAfterLast("/" + oldResourceName, "/"), StringUtils.substringAfterLast("/" + newResourceName, "/"));
        if (oldResourceName.contains(".")) {
            oldToNewTokens.put(StringUtils.substringBeforeLast(oldResourceName, "."), StringUtils.substringBeforeLast(newResourceName, "."));
        }

        Map<String, byte[]> renamedEntries = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            String path = entry.getKey().equals(oldPath) ? newPath : entry.getKey();
            byte[] content = entry.getValue();
            if (!path.equals(newPath) && TEXT_FILE_EXTENSIONS.contains(StringUtils.substringAfterLast(path, ".").toLowerCase())) {
                String text = new String(content, StandardCharsets.UTF_8);
                String replaced = text;
                for (Map.Entry<String, String> token : oldToNewTokens.entrySet()) {
                    replaced = replaceToken(replaced, token.getKey(), token.getValue());
                }
                if (!replaced.equals(text)) {
                    content = replaced.getBytes(StandardCharsets.UTF_8);
                }
            }
            renamedEntries.put(path, content);
        }
        return writeEntries(renamedEntries);
    }

    /**
     * Replaces the token where it is not part of a longer name.
     */
    private static String replaceToken(String text, String oldToken, String newToken) {
        if (StringUtils.isEmpty(oldToken) || oldToken.equals(newToken)) {
            return text;
        }
        Pattern pattern = Pattern.compile("(?<![\\w.\\-])" + Pattern.quote(oldToken) + "(?![\\w\\-]|\\.\\w)");
        return pattern.matcher(text).replaceAll(Matcher.quoteReplacement(newToken));
    }

    private static Map<String, byte[]> readEntries(byte[] bundledModel) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(bundledModel))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), zipInputStream.readAllBytes());
                }
            }
        }
        return entries;
    }

    private static byte[] writeEntries(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zipOutputStream.putNextEntry(new ZipEntry(entry.getKey()));
                zipOutputStream.write(entry.getValue());
                zipOutputStream.closeEntry();
            }
        }
        return outputStream.toByteArray();
    }
}
