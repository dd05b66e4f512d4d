package com.garravan.irt.common.facade;

import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.util.MessageMappingObject;
import com.garravan.irt.testing.integrationobject.dto.UpdateCpiIntegrationObjectAdditionalDataRequest;
import com.garravan.irt.testing.integrationobject.dto.UpdateRecordingAndTestConfigOrderExpressionsRequest;
import com.garravan.irt.testing.scenariomapping.dto.ApplyScenarioMappingRequest;
import com.garravan.irt.testing.scenariomapping.dto.ApplyScenarioMappingResponse;

import java.util.List;

/**
 * Test and recording configuration of integration objects.
 */
public interface IntegrationObjectServiceFacade {

    void updateTestConfiguration(String integrationObjectId, IntegrationObject.TestConfiguration testConfiguration, String organizationId);

    void updateRecordingAndTestConfigOrderExpressions(String integrationObjectId, String organizationId, UpdateRecordingAndTestConfigOrderExpressionsRequest request);

    void saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(IntegrationObject integrationObject, IntegrationObject.TestConfiguration testConfiguration, boolean batchMode);

    void updateRecordingConfiguration(String integrationObjectId, IntegrationObject.RecordingConfiguration recordingConfiguration, String organizationId);

    void detachTestCases(String integrationObjectId, List<String> linkedTestCaseIds, String organizationId);

    ApplyScenarioMappingResponse applyScenarioMapping(ApplyScenarioMappingRequest applyScenarioMappingRequest, String organizationId) throws LicenseException;

    boolean isLoggingConfigurationPresentedInRelatedWildcardSenderIco(IntegrationObject integrationObject, String organizationId);

    List<RecordingRequest> getRecordingRequestsByIntegrationObjectId(String integrationObjectId, String organizationId);

    void updateProIntegrationObjectData(String integrationObjectId, ProIntegrationObjectData.AdditionalData proIntegrationObjectDataAdditionalData, String organizationId, boolean batchMode);

    void analyzeAllProAgentScenarios(Agent agent);

    void updateCpiIntegrationObjectData(String integrationObjectId, UpdateCpiIntegrationObjectAdditionalDataRequest request, String organizationId);

    void updateCpiIntegrationObjectDataMessageMappingObjects(String integrationObjectId, List<MessageMappingObject> messageMappingObjects, String organizationId);
}
