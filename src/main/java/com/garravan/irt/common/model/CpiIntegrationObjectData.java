package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.MigrationVendor;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.util.MessageMappingObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import tools.jackson.core.JacksonException;

/**
 * Cloud Integration data of an integration object: the artifact (iFlow, chain, Event Mesh
 * integration, B2B scenario) it stands for; further settings are JSON in additionalData.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, of = {"technicalName", "version"})
public class CpiIntegrationObjectData extends IntegrationObjectData {

    public static final String TYPE = "CpiIntegrationObjectData";

    private String externalId;

    private String technicalName;

    private String displayedName;

    private String description;

    private String version;

    private String packageName;

    private String status;

    private boolean deployed;

    private String deployedBy;

    private Date deploymentDate;

    private String createdBy;

    private Date creationDate;

    private String modifiedBy;

    private Date modificationDate;

    private String additionalData;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private B2BScenarioObjectData b2BScenarioObjectData;

    @Override
    public String getIntegrationObjectDataType() {
        return TYPE;
    }

    @Override
    public String getTitle() {
        return StringUtils.defaultIfBlank(displayedName, technicalName);
    }

    /**
     * Hash of the artifact's technical name, the key an integration object is found by.
     */
    public static String buildHash(String technicalName) {
        return DigestUtils.sha256Hex(StringUtils.defaultString(technicalName));
    }

    public String getHash() {
        return buildHash(technicalName);
    }

    /**
     * An iFlow chain needs its sender iFlow and at least one chained iFlow.
     */
    public void throwExceptionIfSenderOrChainedIFlowsAreMissedInIFlowChain() {
        AdditionalData data = getDeserializedAdditionalData();
        if (data.isChain() && (data.getSenderIFlow() == null || CollectionUtils.isEmpty(data.getChainedIFlows()))) {
            throw new ApplicationModelException(String.format("Sender iFlow and chained iFlows must be defined for iFlow chain %s", getTitle()));
        }
    }

    /**
     * An Event Mesh integration needs the name of its inbound processing queue.
     */
    public void throwExceptionIfQueuesAreMissedInEventMeshIntegration() {
        AdditionalData data = getDeserializedAdditionalData();
        if (data.isEventMeshIntegration() && StringUtils.isBlank(data.getInboundProcessingQueueName())) {
            throw new ApplicationModelException(String.format("Inbound processing queue must be defined for Event Mesh integration %s", getTitle()));
        }
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Writes the cached object back into additionalData.
     */
    public void serializeAdditionalData() {
        additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for CpiIntegrationObjectData model.", additionalData), ex);
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for CpiIntegrationObjectData model.", serializedAdditionalData), ex);
        }
    }

    @Data
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {

        private String trackedObjectId;

        private String packageTechnicalName;

        private String packageExternalId;

        private String integrationFlowTitle;

        private String scenarioId;

        private ProcessingType scenarioProcessingType;

        private boolean hasParallelMulticastAndNotUpdatedManuallyYet;

        // iFlow chain
        private boolean chain;
        private CpiObjectShortInfo senderIFlow;
        private List<CpiObjectShortInfo> chainedIFlows;

        // Event Mesh integration
        private boolean eventMeshIntegration;
        private String inboundProcessingQueueName;

        // testing through an API proxy
        private boolean useOAuthForTesting;
        private String apiProxyTokenUrl;
        private String apiProxyClientId;
        private String apiProxyClientSecretCredentialId;
        private boolean initInboundMessageOrderNumberFromSapApplicationId;
        private boolean ignoreMplsFromNotStandardSenderAdapters;

        private List<MessageMappingObject> messageMappingObjects;

        // PI to CPI migration
        private Set<String> sourcePiIntegrationObjectIds;
        private String iflowTechnicalNamePrefix;
        private String iflowDisplayedNamePrefix;
        private String migrationProfileType;
        private Map<String, String> piReceiverInfoToMessageFlowId;
        // pipeline chain: iFlow technical name -> PI receiver info -> message flow id
        private Map<String, Map<String, String>> iflowTechnicalNameToPiReceiverInfoToMessageFlowId;
        private String messageFlowIdOfRequestReplyRelatedToScheduler;
        private String iflowElementIdAfterRequestReplyRelatedToScheduler;
        private String migratedBy;
        private Date migratedAt;
        private MigrationVendor migrationVendor;

        public List<CpiObjectShortInfo> getChainedIFlows() {
            if (chainedIFlows == null) {
                chainedIFlows = new ArrayList<>();
            }
            return chainedIFlows;
        }

        public List<MessageMappingObject> getMessageMappingObjects() {
            if (messageMappingObjects == null) {
                messageMappingObjects = new ArrayList<>();
            }
            return messageMappingObjects;
        }

        public Set<String> getSourcePiIntegrationObjectIds() {
            if (sourcePiIntegrationObjectIds == null) {
                sourcePiIntegrationObjectIds = new HashSet<>();
            }
            return sourcePiIntegrationObjectIds;
        }

        public Map<String, String> getPiReceiverInfoToMessageFlowId() {
            if (piReceiverInfoToMessageFlowId == null) {
                piReceiverInfoToMessageFlowId = new HashMap<>();
            }
            return piReceiverInfoToMessageFlowId;
        }
    }
}
