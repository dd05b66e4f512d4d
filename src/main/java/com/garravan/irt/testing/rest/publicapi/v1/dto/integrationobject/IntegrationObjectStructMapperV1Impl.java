/*
 * Copies the integration-object domain model into the V1 public REST DTOs field by field. One
 * method maps the other way, rebuilding a domain message header from its V1 form. Each public
 * mapping returns null for null input and otherwise fills a new object. Nested test and recording
 * configurations and the message header go through protected helpers. Values held in a record's
 * deserialized additional data are read through small private accessors that tolerate that data
 * being absent. The class keeps no state, so its methods can be called in any order.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject;

import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Has no fields, so every result depends only on the argument passed in, and one instance can
 * serve any number of calls.
 */
public class IntegrationObjectStructMapperV1Impl implements IntegrationObjectStructMapperV1 {

    @Override
    public IntegrationObjectV1 integrationObjectToIntegrationObjectV1(IntegrationObject integrationObject) {
        if (integrationObject == null) {
            return null;
        }

        IntegrationObjectV1 integrationObjectV1 = new IntegrationObjectV1();

        integrationObjectV1.setId(integrationObject.getId());
        integrationObjectV1.setAgentId(integrationObject.getAgentId());
        integrationObjectV1.setHcpObjectDataId(integrationObject.getHcpObjectDataId());
        integrationObjectV1.setProObjectDataId(integrationObject.getProObjectDataId());
        integrationObjectV1.setHash(integrationObject.getHash());
        integrationObjectV1.setObjectType(integrationObject.getObjectType());
        integrationObjectV1.setLastSynchronizationDate(integrationObject.getLastSynchronizationDate());
        integrationObjectV1.setTestConfigurationModificationDate(integrationObject.getTestConfigurationModificationDate());
        integrationObjectV1.setTestConfigurationModifiedBy(integrationObject.getTestConfigurationModifiedBy());
        integrationObjectV1.setRecordingConfigurationId(integrationObject.getRecordingConfigurationId());
        integrationObjectV1.setTestConfigurationId(integrationObject.getTestConfigurationId());
        integrationObjectV1.setDeleted(integrationObject.isDeleted());
        // Both nested configurations go through helpers that return null for a null source, so the
        // DTO can carry either configuration, both or neither.
        integrationObjectV1.setTestConfiguration(testConfigurationToTestConfigurationV1(integrationObject.getTestConfiguration()));
        integrationObjectV1.setRecordingConfiguration(recordingConfigurationToRecordingConfigurationV1(integrationObject.getRecordingConfiguration()));

        return integrationObjectV1;
    }

    @Override
    public ProIntegrationObjectDataV1 proIntegrationObjectDataToProIntegrationObjectDataV1(ProIntegrationObjectData proIntegrationObjectData) {
        if (proIntegrationObjectData == null) {
            return null;
        }

        ProIntegrationObjectDataV1 proIntegrationObjectDataV1 = new ProIntegrationObjectDataV1();

        // Each accessor calls getDeserializedAdditionalData again, so one mapping reads it four
        // times.
        proIntegrationObjectDataV1.setTrackedObjectId(proIntegrationObjectDataDeserializedAdditionalDataTrackedObjectId(proIntegrationObjectData));
        proIntegrationObjectDataV1.setIntegrationFlowTitle(proIntegrationObjectDataDeserializedAdditionalDataIntegrationFlowTitle(proIntegrationObjectData));
        proIntegrationObjectDataV1.setScenarioProcessingType(proIntegrationObjectDataDeserializedAdditionalDataScenarioProcessingType(proIntegrationObjectData));
        proIntegrationObjectDataV1.setScenarioId(proIntegrationObjectDataDeserializedAdditionalDataScenarioId(proIntegrationObjectData));
        proIntegrationObjectDataV1.setId(proIntegrationObjectData.getId());
        // A null header maps to a null V1 header; otherwise its six identifying fields are copied.
        proIntegrationObjectDataV1.setHeader(messageHeaderIDToMessageHeaderIDV1(proIntegrationObjectData.getHeader()));
        proIntegrationObjectDataV1.setHasIrtModules(proIntegrationObjectData.isHasIrtModules());
        proIntegrationObjectDataV1.setHasValidationErrors(proIntegrationObjectData.isHasValidationErrors());
        proIntegrationObjectDataV1.setHasValidationWarnings(proIntegrationObjectData.isHasValidationWarnings());

        return proIntegrationObjectDataV1;
    }

    @Override
    public CpiIntegrationObjectDataV1 cpiIntegrationObjectDataToCpiIntegrationObjectDataV1(CpiIntegrationObjectData cpiIntegrationObjectData) {
        if (cpiIntegrationObjectData == null) {
            return null;
        }

        CpiIntegrationObjectDataV1 cpiIntegrationObjectDataV1 = new CpiIntegrationObjectDataV1();

        cpiIntegrationObjectDataV1.setTrackedObjectId(cpiIntegrationObjectDataDeserializedAdditionalDataTrackedObjectId(cpiIntegrationObjectData));
        cpiIntegrationObjectDataV1.setId(cpiIntegrationObjectData.getId());
        cpiIntegrationObjectDataV1.setExternalId(cpiIntegrationObjectData.getExternalId());
        cpiIntegrationObjectDataV1.setTechnicalName(cpiIntegrationObjectData.getTechnicalName());
        cpiIntegrationObjectDataV1.setDisplayedName(cpiIntegrationObjectData.getDisplayedName());
        cpiIntegrationObjectDataV1.setVersion(cpiIntegrationObjectData.getVersion());
        cpiIntegrationObjectDataV1.setCreationDate(cpiIntegrationObjectData.getCreationDate());
        cpiIntegrationObjectDataV1.setCreatedBy(cpiIntegrationObjectData.getCreatedBy());
        cpiIntegrationObjectDataV1.setModificationDate(cpiIntegrationObjectData.getModificationDate());
        cpiIntegrationObjectDataV1.setModifiedBy(cpiIntegrationObjectData.getModifiedBy());
        cpiIntegrationObjectDataV1.setDeploymentDate(cpiIntegrationObjectData.getDeploymentDate());
        cpiIntegrationObjectDataV1.setDeployedBy(cpiIntegrationObjectData.getDeployedBy());
        cpiIntegrationObjectDataV1.setStatus(cpiIntegrationObjectData.getStatus());
        cpiIntegrationObjectDataV1.setDeployed(cpiIntegrationObjectData.isDeployed());

        return cpiIntegrationObjectDataV1;
    }

    @Override
    public MessageHeaderID messageHeaderIDV1ToMessageHeaderID(MessageHeaderIDV1 messageHeaderIDV1) {
        if (messageHeaderIDV1 == null) {
            return null;
        }

        MessageHeaderID.Builder messageHeaderID = MessageHeaderID.builder();

        messageHeaderID.senderPartyID(messageHeaderIDV1.getSenderPartyID());
        messageHeaderID.senderComponentID(messageHeaderIDV1.getSenderComponentID());
        messageHeaderID.interfaceName(messageHeaderIDV1.getInterfaceName());
        messageHeaderID.interfaceNamespace(messageHeaderIDV1.getInterfaceNamespace());
        messageHeaderID.receiverPartyID(messageHeaderIDV1.getReceiverPartyID());
        messageHeaderID.receiverComponentID(messageHeaderIDV1.getReceiverComponentID());

        return messageHeaderID.build();
    }

    /**
     * Of all the values copied here, only runStepsFilter is placed in a new collection. Every
     * other value is passed on as its getter returns it.
     */
    protected TestConfigurationV1 testConfigurationToTestConfigurationV1(IntegrationObject.TestConfiguration testConfiguration) {
        if (testConfiguration == null) {
            return null;
        }

        TestConfigurationV1 testConfigurationV1 = new TestConfigurationV1();

        testConfigurationV1.setItemIgnoreExpressions(testConfiguration.getItemIgnoreExpressions());
        testConfigurationV1.setMessagePropertiesIgnoreExpressions(testConfiguration.getMessagePropertiesIgnoreExpressions());
        testConfigurationV1.setOrderExpressions(testConfiguration.getOrderExpressions());
        testConfigurationV1.setComparisonStrategyType(testConfiguration.getComparisonStrategyType());
        testConfigurationV1.setResultNotificationDelay(testConfiguration.getResultNotificationDelay());
        testConfigurationV1.setRunOnSenderScenario(testConfiguration.isRunOnSenderScenario());
        testConfigurationV1.setSenderScenarioId(testConfiguration.getSenderScenarioId());
        testConfigurationV1.setTestWithOrWithoutModulesAutomatically(testConfiguration.isTestWithOrWithoutModulesAutomatically());
        testConfigurationV1.setTestWithAgentSenderModules(testConfiguration.isTestWithAgentSenderModules());
        testConfigurationV1.setTestWithTransmissionNumberModule(testConfiguration.isTestWithTransmissionNumberModule());
        testConfigurationV1.setStopMessageWhenProcessingIsFinished(testConfiguration.isStopMessageWhenProcessingIsFinished());
        testConfigurationV1.setRunStepsSelectionStrategy(testConfiguration.getRunStepsSelectionStrategy());
        // When the filter is null the setter is never called, so the DTO keeps whatever value it
        // was constructed with. A non-null filter is copied into a LinkedHashSet that keeps the
        // source's iteration order, so a source iterating [b, a] gives a DTO set iterating [b, a].
        // Later changes to the DTO's set do not reach the domain object.
        Set<String> set = testConfiguration.getRunStepsFilter();
        if (set != null) {
            testConfigurationV1.setRunStepsFilter(new LinkedHashSet<String>(set));
        }
        testConfigurationV1.setUseOnlyFinishingRunSteps(testConfiguration.isUseOnlyFinishingRunSteps());

        return testConfigurationV1;
    }

    /**
     * Each of the three string-set filters is copied into its own new set, but only when it is
     * non-null. All other settings are handed over unchanged.
     */
    protected RecordingConfigurationV1 recordingConfigurationToRecordingConfigurationV1(IntegrationObject.RecordingConfiguration recordingConfiguration) {
        if (recordingConfiguration == null) {
            return null;
        }

        RecordingConfigurationV1 recordingConfigurationV1 = new RecordingConfigurationV1();

        // Calling setMessageFilter directly stores this LinkedHashSet as it is. The SortedSet hint
        // on that setter only takes effect when Jackson reads JSON, so mapped filters keep source
        // order and are not re-sorted.
        Set<String> set = recordingConfiguration.getMessageFilter();
        if (set != null) {
            recordingConfigurationV1.setMessageFilter(new LinkedHashSet<String>(set));
        }
        Set<String> set1 = recordingConfiguration.getPartnerFilter();
        if (set1 != null) {
            recordingConfigurationV1.setPartnerFilter(new LinkedHashSet<String>(set1));
        }
        Set<String> set2 = recordingConfiguration.getRunStepsFilter();
        if (set2 != null) {
            recordingConfigurationV1.setRunStepsFilter(new LinkedHashSet<String>(set2));
        }
        recordingConfigurationV1.setMessageCount(recordingConfiguration.getMessageCount());
        recordingConfigurationV1.setEnablePerMessageAndPartnerCombinationStrategy(recordingConfiguration.isEnablePerMessageAndPartnerCombinationStrategy());
        recordingConfigurationV1.setRecordingPeriod(recordingConfiguration.getRecordingPeriod());
        recordingConfigurationV1.setMessageExpression(recordingConfiguration.getMessageExpression());
        recordingConfigurationV1.setPartnerExpression(recordingConfiguration.getPartnerExpression());
        recordingConfigurationV1.setOrderExpressions(recordingConfiguration.getOrderExpressions());
        recordingConfigurationV1.setUseAlphaNumericOrderNumber(recordingConfiguration.isUseAlphaNumericOrderNumber());
        recordingConfigurationV1.setDontCalculateOrderNumberForSingleEntry(recordingConfiguration.isDontCalculateOrderNumberForSingleEntry());
        recordingConfigurationV1.setRecord3rdStageMessage(recordingConfiguration.isRecord3rdStageMessage());
        recordingConfigurationV1.setRecordAdapterPayloadsIfPossible(recordingConfiguration.isRecordAdapterPayloadsIfPossible());
        recordingConfigurationV1.setRecordBiCaptionForInboundMessagesForcibly(recordingConfiguration.isRecordBiCaptionForInboundMessagesForcibly());
        recordingConfigurationV1.setDownloadMplAttachments(recordingConfiguration.isDownloadMplAttachments());
        recordingConfigurationV1.setRunStepsSelectionStrategy(recordingConfiguration.getRunStepsSelectionStrategy());
        recordingConfigurationV1.setUseOnlyFinishingRunSteps(recordingConfiguration.isUseOnlyFinishingRunSteps());

        return recordingConfigurationV1;
    }

    /**
     * Reads one value from the PRO record's additional data, returning null when there is no
     * additional data. The record itself must be non-null, which the caller has already checked
     * before calling.
     */
    private String proIntegrationObjectDataDeserializedAdditionalDataTrackedObjectId(ProIntegrationObjectData proIntegrationObjectData) {
        ProIntegrationObjectData.AdditionalData deserializedAdditionalData = proIntegrationObjectData.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getTrackedObjectId();
    }

    private String proIntegrationObjectDataDeserializedAdditionalDataIntegrationFlowTitle(ProIntegrationObjectData proIntegrationObjectData) {
        ProIntegrationObjectData.AdditionalData deserializedAdditionalData = proIntegrationObjectData.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getIntegrationFlowTitle();
    }

    /**
     * Uses the same null check as the other PRO accessors and returns the processing type enum
     * unchanged.
     */
    private ProcessingType proIntegrationObjectDataDeserializedAdditionalDataScenarioProcessingType(ProIntegrationObjectData proIntegrationObjectData) {
        ProIntegrationObjectData.AdditionalData deserializedAdditionalData = proIntegrationObjectData.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getScenarioProcessingType();
    }

    private String proIntegrationObjectDataDeserializedAdditionalDataScenarioId(ProIntegrationObjectData proIntegrationObjectData) {
        ProIntegrationObjectData.AdditionalData deserializedAdditionalData = proIntegrationObjectData.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getScenarioId();
    }

    /**
     * Used by the PRO mapping for its header. It mirrors messageHeaderIDV1ToMessageHeaderID,
     * copying the same six fields in the opposite direction into a new V1 header.
     */
    protected MessageHeaderIDV1 messageHeaderIDToMessageHeaderIDV1(MessageHeaderID messageHeaderID) {
        if (messageHeaderID == null) {
            return null;
        }

        MessageHeaderIDV1 messageHeaderIDV1 = new MessageHeaderIDV1();

        messageHeaderIDV1.setSenderPartyID(messageHeaderID.getSenderPartyID());
        messageHeaderIDV1.setSenderComponentID(messageHeaderID.getSenderComponentID());
        messageHeaderIDV1.setInterfaceName(messageHeaderID.getInterfaceName());
        messageHeaderIDV1.setInterfaceNamespace(messageHeaderID.getInterfaceNamespace());
        messageHeaderIDV1.setReceiverPartyID(messageHeaderID.getReceiverPartyID());
        messageHeaderIDV1.setReceiverComponentID(messageHeaderID.getReceiverComponentID());

        return messageHeaderIDV1;
    }

    /**
     * Uses the same null-tolerant read as the PRO accessors, but against the CPI record's own
     * AdditionalData type.
     */
    private String cpiIntegrationObjectDataDeserializedAdditionalDataTrackedObjectId(CpiIntegrationObjectData cpiIntegrationObjectData) {
        CpiIntegrationObjectData.AdditionalData deserializedAdditionalData = cpiIntegrationObjectData.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        return deserializedAdditionalData.getTrackedObjectId();
    }
}
