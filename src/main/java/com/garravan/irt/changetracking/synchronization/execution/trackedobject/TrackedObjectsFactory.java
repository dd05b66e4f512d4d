package com.garravan.irt.changetracking.synchronization.execution.trackedobject;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;

/**
 * Base of the factories that build tracked objects from the objects of an SAP system.
 */
public abstract class TrackedObjectsFactory {

    /**
     * Records the system id of the agent the object was read from in the object's additional data.
     */
    protected static void setSystemIdToAdditionalData(TrackedObject trackedObject, Agent agent) {
        trackedObject.getDeserializedAdditionalData().setSystemId(agent.getSystemId());
    }

    /**
     * An object of the type read from the agent's system, in the registry of its type, without
     * payload.
     */
    public static TrackedObject createNewObject(Agent agent, TrackedObjectType objectType, String name, String externalId, String externalVersionId,
                                                String changeBy, Date lastChangeDate) {
        TrackedObject trackedObject = new TrackedObject();
        setSystemIdToAdditionalData(trackedObject, agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setRegistryType(TrackedObjectType.getRegistryTypeByObjectType(objectType));
        trackedObject.setObjectType(objectType);
        trackedObject.setName(name);
        trackedObject.setDisplayedName(name);
        trackedObject.setExternalId(externalId);
        trackedObject.setExternalVersionId(externalVersionId);
        trackedObject.setChangeBy(changeBy);
        trackedObject.setLastChangeDate(lastChangeDate);
        trackedObject.setCreationDate(new Date());
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    /**
     * Gives the object its payload (the content the system returned for it), named after the
     * object with the extension.
     */
    public static void setPayload(TrackedObject trackedObject, byte[] payload, String extension) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(trackedObject.getOrganizationId());
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(trackedObject.getName());
        payloadEntry.getDeserializedAdditionalData().setExtension(extension);
        payloadEntry.serializeAdditionalData();
        trackedObject.setPayloadId(payloadEntry.getId());
        trackedObject.setPayloadEntry(payloadEntry);
    }
}
