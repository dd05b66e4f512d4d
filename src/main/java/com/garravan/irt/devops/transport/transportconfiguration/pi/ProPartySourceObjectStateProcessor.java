package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.integration.directory.dto.CommunicationParty;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

/**
 * Prepares stored communication parties of the source system for the target and compares them with
 * their current version there.
 */
@Service
public class ProPartySourceObjectStateProcessor extends ProAbstractSourceObjectStateProcessor<CommunicationParty> {

    public ProPartySourceObjectStateProcessor(BlobStoreEntryDao blobStoreEntryDao,
                                              TrackedObjectSearchService trackedObjectSearchService,
                                              TrackedObjectNameMappingDao trackedObjectNameMappingDao,
                                              @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper) {
        super(blobStoreEntryDao, trackedObjectSearchService, trackedObjectNameMappingDao, jsonObjectMapper);
    }

    @Override
    protected TrackedObjectType objectType() {
        return TrackedObjectType.PARTY;
    }

    @Override
    protected CommunicationParty deserialize(byte[] payload) {
        return IntegrationDirectoryUtils.deserializeCommunicationParty(payload);
    }
}
