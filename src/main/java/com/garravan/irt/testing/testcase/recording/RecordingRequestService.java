package com.garravan.irt.testing.testcase.recording;

import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.service.LicenseService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Starts recording requests (one STARTED request per integration object, holding a copy of the
 * object's recording configuration) and stops them by setting them FINISHED.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RecordingRequestService {

    private final RecordingRequestDao recordingRequestDao;
    private final AgentDao agentDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final UserSearchService userSearchService;
    private final LicenseService licenseService;

    /**
     * Creates and stores one STARTED recording request per distinct integration object id, after
     * the testing licence check; an object or agent missing in the organization fails the whole
     * call.
     */
    @Transactional
    public List<RecordingRequest> createRecordingRequests(List<String> integrationObjectIds, String organizationId) {
        log.debug("#createRecordingRequests: {}, {}", integrationObjectIds, organizationId);
        final boolean batchMode = false;
        if (CollectionUtils.isEmpty(integrationObjectIds)) {
            throw new ApplicationException("At least one integration object id must be given");
        }
        licenseService.validateTestingLicenseEndDate(organizationId, batchMode);

        String currentUserName = userSearchService.retrieveCurrentUserName(batchMode);
        Date creationDate = new Date();
        List<RecordingRequest> recordingRequests = new ArrayList<>();
        for (String integrationObjectId : new LinkedHashSet<>(integrationObjectIds)) {
            // Throws when the object does not exist in the organization.
            IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(integrationObjectId, organizationId, true, batchMode);
            if (integrationObject.isDeleted()) {
                throw new ApplicationException(String.format("Integration object %s is deleted and cannot be recorded", integrationObject.getEntityTitle()));
            }
            Agent agent = agentDao.getByIdAndOrganizationId(integrationObject.getAgentId(), organizationId, batchMode);
            if (agent == null) {
                throw new ApplicationException(String.format("Cannot find agent of integration object %s", integrationObject.getEntityTitle()));
            }
            IntegrationObject.RecordingConfiguration recordingConfiguration = integrationObject.getRecordingConfiguration() != null
                ? integrationObject.getRecordingConfiguration()
                : new IntegrationObject.RecordingConfiguration();

            RecordingRequest recordingRequest = new RecordingRequest();
            recordingRequest.setAgentObjectId(integrationObject.getId());
            recordingRequest.setCreationDate(creationDate);
            recordingRequest.setCreatedBy(currentUserName);
            recordingRequest.setOrganizationId(organizationId);
            recordingRequest.setState(RecordingStatus.STARTED);
            recordingRequest.setMessageCount(recordingConfiguration.getMessageCount());
            recordingRequest.setHasConfidentialData(agent.isHasConfidentialData());

            // The request keeps its own copy of the settings it records with, so later changes of
            // the object's configuration do not affect a running recording.
            RecordingRequest.AdditionalData additionalData = recordingRequest.getDeserializedAdditionalData();
            additionalData.setAgentId(integrationObject.getAgentId());
            additionalData.setAgentObjectType(integrationObject.getObjectType());
            additionalData.setUsedRecordingConfiguration(recordingConfiguration);
            // A request started through this API records the messages to come.
            additionalData.setFetchPolicy(FetchPolicyType.FUTURE_MESSAGES);
            recordingRequest.serializeAdditionalData();

            recordingRequestDao.insert(recordingRequest, batchMode);
            recordingRequests.add(recordingRequest);
        }
        return recordingRequests;
    }

    /**
     * Sets the STARTED requests among the ids of the organization to FINISHED; unknown ids and
     * requests already finished are left alone, and an empty list does nothing.
     */
    @Transactional
    public void stopRecording(List<String> recordingRequestIds, String organizationId) {
        log.debug("#stopRecording: {}, {}", recordingRequestIds, organizationId);
        final boolean batchMode = false;
        RecordingRequestSearchCriteria criteria = new RecordingRequestSearchCriteria(organizationId);
        criteria.setRecordingRequestIds(recordingRequestIds);
        criteria.setRecordingStatuses(Collections.singletonList(RecordingStatus.STARTED));
        for (RecordingRequest recordingRequest : recordingRequestDao.searchByCriteria(criteria, batchMode)) {
            recordingRequest.setState(RecordingStatus.FINISHED);
            recordingRequestDao.update(recordingRequest, batchMode);
        }
    }
}
