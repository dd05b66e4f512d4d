package com.garravan.irt.changetracking.iflowresourcemanagementprocess.process;

import com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.IflowResourceManagementProcessApi;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.dto.RenameIFlowResourceRequest;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.dto.StartIFlowResourceRenamingProcessResult;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.RenameIFlowResourceProcess;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.execution.IFlowResourceSynchronizationRequester;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.Date;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Service;

/**
 * Starts iFlow resource renaming processes: checks the request, registers the process and either
 * synchronizes the iFlow first or renames right away (on the seda consumer of
 * IflowResourceManagementProcessRoute).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IflowResourceManagementProcessStarter implements IflowResourceManagementProcessApi {

    private static final FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss Z");

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final IFlowResourceSynchronizationRequester synchronizationRequester;
    private final ProducerTemplate producerTemplate;

    @Override
    public StartIFlowResourceRenamingProcessResult renameIFlowResource(RenameIFlowResourceRequest request) {
        log.debug("#renameIFlowResource: request = {}", request);
        if (StringUtils.isBlank(request.getNewName()) || StringUtils.containsAny(request.getNewName(), "/\\|")) {
            throw new ApplicationException(String.format("'%s' is not a valid resource name", request.getNewName()));
        }
        TrackedObject resource = trackedObjectSearchService.getObjectByIdAndOrganizationId(
            request.getResourceTrackedObjectId(), request.getOrganizationId(), request.isBatchMode()
        );
        if (resource == null || resource.isDeleted()) {
            throw new ApplicationException(String.format("Can't find iFlow resource with id %s", request.getResourceTrackedObjectId()));
        }
        if (!TrackedObjectType.getCpiLocalResourceTypesExcludingIFlowConfiguration().contains(resource.getObjectType())
            || !StringUtils.contains(resource.getName(), "|")) {
            throw new ApplicationException(String.format("'%s' is a %s, not a resource of an iFlow", resource.getName(), resource.getObjectType()));
        }

        RenameIFlowResourceProcess process = new RenameIFlowResourceProcess(UUID.randomUUID().toString(), request.getOrganizationId());
        process.setInitialRequest(request);
        process.setAgentId(resource.getAgentId());
        process.setIFlowName(TrackedObject.extractIFlowOrApiProxyNameFromResourceName(resource.getName()));
        process.setOldResourceName(StringUtils.substringAfter(resource.getName(), "|"));
        process.logProgress(String.format("Started renaming of '%s' of iFlow '%s' to '%s' at %s by %s (%s)",
            process.getOldResourceName(), process.getIFlowName(), request.getNewName(),
            DATE_FORMAT_FOR_TRACES.format(new Date()), request.getUserName(), request.getUserTechnicalId()));

        if (request.isSkipInitialSynchronization()) {
            process.setStage(RenameIFlowResourceProcess.Stage.RENAMING_RESOURCE);
            process.syncResult();
            producerTemplate.sendBody(IflowResourceManagementProcessRoute.RENAMING_ENDPOINT, ExchangePattern.InOnly, process.getRequestId());
        } else {
            process.setStage(RenameIFlowResourceProcess.Stage.INITIAL_SYNCHRONIZATION);
            process.logProgress(String.format("Synchronization of iFlow '%s' started before the renaming", process.getIFlowName()));
            process.syncResult();
            synchronizationRequester.synchronizeIFlow(process, IflowResourceManagementProcessRoute.AFTER_INITIAL_SYNCHRONIZATION_ENDPOINT);
        }
        return new StartIFlowResourceRenamingProcessResult(process.getRequestId());
    }
}
