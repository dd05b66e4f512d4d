package com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectsFactory;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.tree.DefaultElement;

/**
 * Builds the tracked objects of a PI/PO system: the objects read from its registries (as every
 * factory builds them) and the parts of another object (the messages of an external definition
 * and the operations of a service interface).
 */
public class ProTrackedObjectsFactory extends TrackedObjectsFactory {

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
