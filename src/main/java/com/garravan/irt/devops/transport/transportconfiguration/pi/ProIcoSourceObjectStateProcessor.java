package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

/**
 * Prepares stored integrated configurations (classic or 7.5) of the source system for the target and compares them with
 * their current version there.
 */
@Service
public class ProIcoSourceObjectStateProcessor extends ProAbstractSourceObjectStateProcessor<CommonIntegratedConfiguration> {

    public ProIcoSourceObjectStateProcessor(BlobStoreEntryDao blobStoreEntryDao,
                                            TrackedObjectSearchService trackedObjectSearchService,
                                            TrackedObjectNameMappingDao trackedObjectNameMappingDao,
                                            @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper) {
        super(blobStoreEntryDao, trackedObjectSearchService, trackedObjectNameMappingDao, jsonObjectMapper);
    }

    @Override
    protected TrackedObjectType objectType() {
        return TrackedObjectType.ICO;
    }

    @Override
    protected CommonIntegratedConfiguration deserialize(byte[] payload) {
        return IntegrationDirectoryUtils.deserializeIntegratedConfiguration(payload);
    }
}
