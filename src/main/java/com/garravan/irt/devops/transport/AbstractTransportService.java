/*
 * Gives transport services a shared base holding the mappers, DAOs and services they use, plus
 * helpers for rolling back an import. One helper finds the tracked object that represents the
 * target's state before import and saves its id into the transport item's additional data. The
 * other helpers later read that saved id and load the matching payload from the blob store, either
 * decompressed or as stored. When no id was saved, they return null instead of a payload.
 */
package com.garravan.irt.devops.transport;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.databind.ObjectMapper;

/**
 * Lombok generates a single constructor taking all thirteen final fields in declaration order, so
 * subclasses must pass them in that order.
 */
@RequiredArgsConstructor
@Slf4j
public abstract class AbstractTransportService {

    protected final TicketMapper ticketMapper;
    protected final TrackedObjectsMapper trackedObjectsMapper;
    protected final BlobStoreEntryMapper blobStoreEntryMapper;
    protected final TransportConfigurationMapper transportConfigurationMapper;
    protected final AgentMapper agentMapper;
    protected final LandscapeService landscapeService;
    protected final ObjectMapper jsonObjectMapper;

    protected final TrackedObjectDao trackedObjectDao;
    protected final TransportDao transportDao;
    protected final TicketDao ticketDao;
    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final TransportConfigurationSimpleService transportConfigurationSimpleService;
    protected final AgentDao agentDao;

    /**
     * Searches the target agent's organization for the alive actual version of one object, matched
     * by name and type on that agent. It writes the match's id into the item's additional data.
     * The payload helpers below act only when this id is non-blank.
     */
    public void saveTargetObjectIdThatWillBeUsedDuringRollingBack(TransportItem targetTransportItem,
                                                                  Agent targetAgent,
                                                                  String objectName,
                                                                  TrackedObjectType objectType,
                                                                  boolean batchMode) {
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(targetAgent.getOrganizationId())
                .objectNames(Collections.singletonList(objectName))
                .agentId(targetAgent.getId())
                .objectTypes(Collections.singletonList(objectType))
                .useAliveActualVersion()
                .build(),
            batchMode
        );
        // No match throws an ApplicationException and leaves the item's additional data untouched.
        if (trackedObjects.isEmpty()) {
            throw new ApplicationException(
                String.format("Cannot find tracked object with name %s and with type %s on target system", objectName, objectType.getTitle())
            );
        }
        // If several tracked objects match, only the first one in the returned list is used.
        targetTransportItem.getDeserializedAdditionalData().setObjectIdOfStateBeforeImport(trackedObjects.get(0).getId());
        // Serializing after the change keeps the item's serialized additional data in step with
        // the new id.
        targetTransportItem.serializeAdditionalData();
    }

    /**
     * Returns null when the item holds no saved pre-import id. Otherwise the caller's function
     * picks which payload id of the item's tracked object to load, and the payload comes back
     * decompressed.
     */
    protected byte[] getPayloadOfObjectThatBeingRevertedIfItExists(Function<TrackedObject, String> payloadIdFetcher,
    	                                                           TransportItem transportItem,
    	                                                           boolean batchMode) throws IOException {
    	byte[] payload = null;
		// isNotBlank treats null, empty and whitespace-only ids alike, so any of them yields a
		// null result.
		if (StringUtils.isNotBlank(transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport())) {
			// This tracked object's organization id, not the caller's, scopes the blob lookup
			// below.
			TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
			String payloadId = payloadIdFetcher.apply(trackedObjectForReverting);
			payload = getPayloadById(trackedObjectForReverting.getOrganizationId(), payloadId, batchMode);
		}
		return payload;
	}

	/**
	 * Follows the same steps as the method above, but returns the stored bytes without
	 * decompressing them and declares no IOException.
	 */
	protected byte[] getPayloadWithoutCompressionThatBeingRevertedIfItExists(Function<TrackedObject, String> payloadIdFetcher,
    	                                                           TransportItem transportItem,
    	                                                           boolean batchMode) {
		byte[] payload = null;
		if (StringUtils.isNotBlank(transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport())) {
			TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
			String payloadId = payloadIdFetcher.apply(trackedObjectForReverting);
			payload = getPayloadByIdWithoutCompression(trackedObjectForReverting.getOrganizationId(), payloadId, batchMode);
		}
		return payload;
	}

	/**
	 * A missing blob throws an ApplicationException instead of returning null, so callers get
	 * either bytes or an exception.
	 */
	protected byte[] getPayloadByIdWithoutCompression(String organizationId, String payloadId, boolean batchMode) {
		BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId, batchMode);
		if (blobStoreEntry == null) {
			throw new ApplicationException(String.format("Cannot find payload by id %s", payloadId));
		}
		return blobStoreEntry.getPayload();
	}

	protected byte[] getPayloadById(
    	String organizationId,
    	String payloadId,
    	boolean batchMode
	) throws IOException {
		BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId, batchMode);
		if (blobStoreEntry == null) {
			throw new ApplicationException(String.format("Cannot find payload by id %s", payloadId));
		}
		// Decompressing the entry before reading its payload is the only step that differs from
		// the method above.
		blobStoreEntry.decompress();
		return blobStoreEntry.getPayload();
	}
}
