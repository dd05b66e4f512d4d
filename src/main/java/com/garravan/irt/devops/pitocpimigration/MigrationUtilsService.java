/*
 * Loads stored integration directory objects and turns them into the configuration and channel
 * data used for migration. getIntegratedConfiguration goes from an integration object to its
 * tracked object, reads and deserializes that object's blob payload, and then picks a result by
 * object type. An ICO yields its 7.5 configuration, converted from the older form when needed,
 * with linked receiver agreements applied for wildcard receiver ICOs. A receiver determination
 * instead gets a configuration assembled from collected dual-stack data. The channel helpers
 * follow the same tracked object, blob and deserialize path and fill a map the caller owns, keyed
 * by channel ID, so a later entry with an equal ID replaces an earlier one.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.mapper.IntegratedConfiguration750ToIntegratedConfigurationMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.conversion.ChannelData;
import com.garravan.irt.devops.pitocpimigration.dto.DualStackData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Dependencies arrive through the Lombok-generated all-args constructor, and the service keeps no
 * mutable state of its own.
 */
@Slf4j
@Service
@AllArgsConstructor
public class MigrationUtilsService {

    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final DualStackMigrationService dualStackMigrationService;
    private final WildcardReceiverIcoService wildcardReceiverIcoService;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Throws ApplicationException for any object type other than ICO and RECEIVER_DETERMINATION,
     * and for an ICO whose payload holds neither configuration form.
     */
    public IntegratedConfiguration750 getIntegratedConfiguration(String piIntegrationObjectId, String organizationId) {
        log.debug("#getIntegratedConfiguration, piIntegrationObjectId = {}, organizationId = {}", piIntegrationObjectId, organizationId);
        // Fixed to false and forwarded to the wildcard and dual-stack lookups below.
        boolean batchMode = false;

        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectWithRelatedObjects(piIntegrationObjectId, organizationId);
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
        String trackedObjectId = proIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId();
        TrackedObject trackedObject = trackedObjectDao.getById(trackedObjectId);
        // The payload is loaded before the type switch, with batch mode off for the blob read.
        CommonIntegratedConfiguration commonIntegratedConfiguration = getCommonIntegratedConfiguration(trackedObject.getPayloadId(), false);
        IntegratedConfiguration750 integratedConfiguration;
        switch (integrationObject.getObjectType()) {
            case ICO: {
                integratedConfiguration = commonIntegratedConfiguration.getIntegratedConfiguration750();
                // The 7.5 form is preferred, and the older form is mapped to 7.5 only when the 7.5
                // form is absent.
                if (integratedConfiguration == null && commonIntegratedConfiguration.getIntegratedConfiguration() != null) {
                    integratedConfiguration = IntegratedConfiguration750ToIntegratedConfigurationMapper
                        .integratedConfigurationToIntegratedConfiguration750(commonIntegratedConfiguration.getIntegratedConfiguration());
                }

                if (integratedConfiguration == null) {
                    throw new ApplicationException(String.format("Unexpected error: integratedConfiguration is null. Tracked object: %s", trackedObject));
                }
                // Receivers of a wildcard ICO come from separate receiver agreements, which are
                // applied to this configuration; the new MigrationLogData passed here is not kept
                // afterwards.
                if (integrationObject.checkIfProObjectIsWildcardReceiverIco()) {
                    List<IntegrationObject> linkedReceiverAgreements = wildcardReceiverIcoService.findLinkedReceiverAgreements(integrationObject, organizationId, batchMode);
                    wildcardReceiverIcoService.applyReceiverAgreements(integratedConfiguration, linkedReceiverAgreements, new MigrationLogData(), proIntegrationObjectData.getTitle());
                }
                break;
            }
            case RECEIVER_DETERMINATION: {
                // No stored configuration is read for this case; one is built from the collected
                // dual-stack data and its sender agreement.
                DualStackData dualStackData = dualStackMigrationService.collectDualStackData(integrationObject.getId(), organizationId, batchMode);
                IntegrationObject senderAgreement = dualStackData.getSenderAgreement();
                integratedConfiguration = dualStackMigrationService.prepareIntegratedConfiguration(proIntegrationObjectData, dualStackData, senderAgreement, organizationId, batchMode);
                break;
            }
            default:
                throw new ApplicationException(String.format("Migration of %s is not supported", integrationObject.getObjectType()));
        }
        return integratedConfiguration;
    }

    /**
     * Any IOException is rethrown as an unchecked ApplicationException that keeps the original
     * cause.
     */
    public CommonIntegratedConfiguration getCommonIntegratedConfiguration(String payloadId, boolean batchMode) {
        log.debug("#getCommonIntegratedConfiguration, payloadId = {}, batchMode = {}", payloadId, batchMode);
        try {
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(payloadId, batchMode);
            // Decompression has to come before getPayload, so that the deserializer receives the
            // decompressed bytes.
            blobStoreEntry.decompress();
            byte[] payload = blobStoreEntry.getPayload();
            return IntegrationDirectoryUtils.deserializeIntegratedConfiguration(payload);
        } catch (IOException e) {
            throw new ApplicationException("Can't get payload:", e);
        }
    }

    /**
     * Throws when the object has no sender channel, and returns the loaded channel data so the
     * caller can use it beyond the map.
     */
    public ChannelData addSenderChannelToChannelsMap(Map<CommunicationChannelID, ChannelData> channelsMap,
                                                     ProIntegrationObjectData proIntegrationObjectData) {
        ChannelInfo senderChannel = proIntegrationObjectData.getDeserializedAdditionalData().getSenderChannel();
        if (senderChannel == null) {
            throw new ApplicationException(String.format("Sender channel is null for %s", proIntegrationObjectData.getTitle()));
        }
        ChannelData senderChannelData = getChannelData(senderChannel.getTrackedObjectId());
        channelsMap.put(senderChannelData.getCommunicationChannel().getCommunicationChannelID(), senderChannelData);

        return senderChannelData;
    }

    /**
     * Every receiver channel is loaded and stored; an empty set adds nothing, while a null set
     * throws.
     */
    public void addReceiverChannelsToChannelsMap(Map<CommunicationChannelID, ChannelData> channelsMap,
                                                 ProIntegrationObjectData proIntegrationObjectData) {
        Set<ChannelInfo> receiverChannels = proIntegrationObjectData.getDeserializedAdditionalData().getReceiverChannels();
        if (receiverChannels == null) {
            throw new ApplicationException(String.format("Receiver channels is null for %s", proIntegrationObjectData.getTitle()));
        }
        for (ChannelInfo receiverChannel : receiverChannels) {
            ChannelData receiverChannelData = getChannelData(receiverChannel.getTrackedObjectId());
            channelsMap.put(receiverChannelData.getCommunicationChannel().getCommunicationChannelID(), receiverChannelData);
        }
    }

    /**
     * Uses getDecompressedPayload instead of decompress, and returns the raw payload bytes
     * together with the parsed channel; batch mode is off for both lookups.
     */
    public ChannelData getChannelData(String trackedObjectId) {
        TrackedObject channelTrackedObject = trackedObjectDao.getById(trackedObjectId, false);
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(channelTrackedObject.getPayloadId(), false);
        byte[] payload = blobStoreEntry.getDecompressedPayload();
        CommunicationChannel communicationChannel = IntegrationDirectoryUtils.deserializeCommunicationChannel(payload);
        return ChannelData.of(communicationChannel, payload);
    }

}
