package com.garravan.irt.changetracking.iflowconfiguration;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

/**
 * Shows an iFlow model with its externalized parameters filled in: each {{parameter}} placeholder
 * of the model is replaced with the value the iFlow's configuration (the synchronized externalized
 * parameters) holds for it; placeholders without a value stay as they are.
 */
@Slf4j
@Service
public class IFlowConfigurationMerger {

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final ObjectMapper jsonMapper;

    public IFlowConfigurationMerger(
        TrackedObjectSearchService trackedObjectSearchService,
        BlobStoreEntryDao blobStoreEntryDao,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonMapper
    ) {
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.jsonMapper = jsonMapper;
    }

    /**
     * The model entry with its stringified payload, the placeholders filled from the iFlow's
     * configuration; the model as it is when the iFlow has no configuration.
     */
    public BlobStoreEntry getBlobStoreEntryWithStringifiedPayloadHavingFilledExternalParameters(
        String iFlowTrackedObjectId,
        BlobStoreEntry iFlowModelEntry,
        String agentId,
        String organizationId,
        boolean batchMode
    ) {
        BlobStoreEntry stringifiedEntry = iFlowModelEntry.stringifyPayload();
        TrackedObject configuration = trackedObjectSearchService.getIFlowConfigurationTrackedObject(organizationId, agentId, iFlowTrackedObjectId, batchMode);
        if (stringifiedEntry.getStringifiedPayload() == null || configuration == null || configuration.getPayloadId() == null) {
            return stringifiedEntry;
        }
        BlobStoreEntry configurationEntry = blobStoreEntryDao.getById(configuration.getPayloadId(), batchMode);
        if (configurationEntry == null) {
            return stringifiedEntry;
        }
        try {
            List<CpiExternalConfiguration> parameters = jsonMapper.readValue(
                new String(configurationEntry.getDecompressedPayload(), StandardCharsets.UTF_8),
                new TypeReference<List<CpiExternalConfiguration>>() {
                }
            );
            String model = stringifiedEntry.getStringifiedPayload();
            for (CpiExternalConfiguration parameter : parameters) {
                if (parameter.parameterKey() != null && parameter.parameterValue() != null) {
                    model = model.replace("{{" + parameter.parameterKey() + "}}", parameter.parameterValue());
                }
            }
            stringifiedEntry.setStringifiedPayload(model);
        } catch (Exception ex) {
            log.warn("Couldn't fill the externalized parameters of iFlow {}: {}", iFlowTrackedObjectId, ex.getMessage());
        }
        return stringifiedEntry;
    }
}
