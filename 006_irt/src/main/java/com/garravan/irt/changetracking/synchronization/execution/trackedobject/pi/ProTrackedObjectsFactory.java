package com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectsFactory;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.tree.DefaultElement;

/**
 * Builds the tracked objects of a PI/PO system: the objects read from its registries, with their
 * payloads, and the parts of another object (the messages of an external definition and the
 * operations of a service interface).
 */
public class ProTrackedObjectsFactory extends TrackedObjectsFactory {

    /**
     * An object of the type read from the agent's system, without payload.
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
     * Gives the object its payload (the XML the system returned for it).
     */
    public static void setPayload(TrackedObject trackedObject, byte[] payload) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(trackedObject.getOrganizationId());
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(trackedObject.getName() + ".xml");
        payloadEntry.serializeAdditionalData();
        trackedObject.setPayloadEntry(payloadEntry);
    }

    /**
     * The child object described by an element of the parent's payload, in the parent's software
     * component version, linked to the parent's version. Null for a parent type without children
     * or an element without name.
     */
    public static TrackedObject createNewChildObject(Agent agent, TrackedObjectType parentObjectType, TrackedObject parentObject, DefaultElement childElement) {
        TrackedObjectType childObjectType = TrackedObjectType.getChildTypeByParentType(parentObjectType);
        String childName = childElement.attributeValue("name");
        if (childObjectType == null || StringUtils.isBlank(childName)) {
            return null;
        }
        TrackedObject childObject = new TrackedObject();
        if (agent != null) {
            setSystemIdToAdditionalData(childObject, agent);
        }
        childObject.setOrganizationId(parentObject.getOrganizationId());
        childObject.setAgentId(parentObject.getAgentId());
        childObject.setObjectType(childObjectType);
        childObject.setRegistryType(TrackedObjectType.getRegistryTypeByObjectType(childObjectType));
        childObject.setName(childName);
        childObject.setSwcId(parentObject.getSwcId());
        childObject.setSwcName(parentObject.getSwcName());
        childObject.setExternalId(parentObject.getExternalId() + "|" + childName);
        childObject.setExternalVersionId(parentObject.getExternalVersionId());
        childObject.setChangeBy(parentObject.getChangeBy());
        childObject.setLastChangeDate(parentObject.getLastChangeDate());
        childObject.setCreationDate(new Date());
        childObject.getDeserializedAdditionalData().getLinkedTrackedObjectExternalVersionIds().add(parentObject.getExternalVersionId());
        childObject.serializeAdditionalData();
        return childObject;
    }
}
