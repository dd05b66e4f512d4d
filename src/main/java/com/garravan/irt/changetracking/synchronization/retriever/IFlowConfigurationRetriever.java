package com.garravan.irt.changetracking.synchronization.retriever;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IFlowConfigurationRetrieverFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Reads the externalized parameters of an iFlow from the payload of its tracked iFlow
 * configuration object (a JSON list of parameters).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IFlowConfigurationRetriever implements IFlowConfigurationRetrieverFacade {

    private static final JsonMapper JSON_MAPPER = JsonMapper.builder()
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build();

    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * An object without payload gives an empty list.
     */
    @Override
    public List<CpiExternalConfiguration> getIFlowExternalConfigurationsFromDB(TrackedObject iFlowConfigurationTrackedObject, boolean batchMode) {
        log.debug("#getIFlowExternalConfigurationsFromDB: {}, batchMode = {}", iFlowConfigurationTrackedObject, batchMode);
        if (iFlowConfigurationTrackedObject.getPayloadId() == null) {
            return new ArrayList<>();
        }
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getById(iFlowConfigurationTrackedObject.getPayloadId(), batchMode);
        byte[] payload = payloadEntry == null ? null : payloadEntry.getDecompressedPayload();
        if (payload == null || payload.length == 0) {
            return new ArrayList<>();
        }
        try {
            return JSON_MAPPER.readValue(payload, new TypeReference<List<CpiExternalConfiguration>>() { });
        } catch (JacksonException e) {
            throw new ApplicationException(String.format(
                "Can't read externalized parameters of %s", iFlowConfigurationTrackedObject.getName()
            ), e);
        }
    }
}
