package com.garravan.irt.testing.integrationobject;

import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.integrationobjectanalyzer.IntegrationObjectValidationResult;
import com.garravan.irt.common.model.integrationobjectanalyzer.Severity;
import com.garravan.irt.common.model.integrationobjectanalyzer.ValidationType;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Analyzes a PRO integration object and stores the findings as validation results in its
 * deserialized additional data (the caller serializes and saves it).
 */
@Slf4j
@Component
public class IntegrationObjectAnalyzer {

    /**
     * Replaces the DEFAULT_ADAPTER_MODULES results of the object: every sender or receiver channel
     * whose module chain is known but holds no SAP standard adapter module gets an ERROR result,
     * since messages can't be sent through it. Objects without PRO data are left as they are.
     */
    public void analyze(IntegrationObject integrationObject) {
        if (!(integrationObject.getObjectData() instanceof ProIntegrationObjectData proIntegrationObjectData)) {
            return;
        }
        ProIntegrationObjectData.AdditionalData additionalData = proIntegrationObjectData.getDeserializedAdditionalData();

        List<ChannelInfo> channels = new ArrayList<>();
        if (additionalData.getSenderChannel() != null) {
            channels.add(additionalData.getSenderChannel());
        }
        if (additionalData.getReceiverChannels() != null) {
            channels.addAll(additionalData.getReceiverChannels());
        }

        List<IntegrationObjectValidationResult> validationResults = additionalData.getValidationResults();
        validationResults.removeIf(validationResult -> ValidationType.DEFAULT_ADAPTER_MODULES.equals(validationResult.getValidationType()));
        for (ChannelInfo channel : channels) {
            if (channel.getModuleEntities().isEmpty()) {
                continue;
            }
            boolean hasStandardAdapterModule = channel.getModuleEntities().stream()
                .anyMatch(moduleEntity -> ChannelInfo.GarravanModuleType.STANDARD_ADAPTER_MODULE.equals(moduleEntity.getGarravanModuleType()));
            if (!hasStandardAdapterModule) {
                validationResults.add(
                    IntegrationObjectValidationResult.builder()
                        .validationType(ValidationType.DEFAULT_ADAPTER_MODULES)
                        .severity(Severity.ERROR)
                        .message(String.format("Communication channel %s has no default adapter module", channel.getChannelID()))
                        .build()
                );
            }
        }
        log.debug("Integration object {} analyzed, validation results: {}", integrationObject.getId(), validationResults);
    }
}
