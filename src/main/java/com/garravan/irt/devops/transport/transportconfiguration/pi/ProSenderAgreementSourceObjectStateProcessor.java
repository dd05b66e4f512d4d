package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.garravan.integration.directory.dto.SenderAgreement;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

/**
 * Prepares stored sender agreements of the source system for the target and compares them with
 * their current version there.
 */
@Service
public class ProSenderAgreementSourceObjectStateProcessor extends ProAbstractSourceObjectStateProcessor<SenderAgreement> {

    public ProSenderAgreementSourceObjectStateProcessor(BlobStoreEntryDao blobStoreEntryDao,
                                                        TrackedObjectSearchService trackedObjectSearchService,
                                                        TrackedObjectNameMappingDao trackedObjectNameMappingDao,
                                                        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper) {
        super(blobStoreEntryDao, trackedObjectSearchService, trackedObjectNameMappingDao, jsonObjectMapper);
    }

    @Override
    protected TrackedObjectType objectType() {
        return TrackedObjectType.SENDER_AGREEMENT;
    }

    @Override
    protected SenderAgreement deserialize(byte[] payload) {
        return IntegrationDirectoryUtils.deserializeSenderAgreement(payload);
    }
}
