package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.securitycontent;

import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectsFactory;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.UUID;

/**
 * Builds tracked objects of the security content (credentials, key pairs, secure parameters, ...)
 * of a Cloud Integration tenant. The deployment date is the object's last change.
 */
public class SecurityContentTrackedObjectsFactory extends TrackedObjectsFactory {

    public static TrackedObject createSecurityContentTrackedObject(SecurityContent securityContent, TrackedObjectType trackedObjectType, Agent agent) {
        TrackedObject trackedObject = new TrackedObject();
        setSystemIdToAdditionalData(trackedObject, agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.SECURITY_CONTENT);
        trackedObject.setObjectType(trackedObjectType);
        trackedObject.setName(securityContent.getName());
        trackedObject.setExternalId(securityContent.getName());
        trackedObject.setDisplayedName(securityContent.getName());
        trackedObject.setChangeBy(securityContent.getDeployedBy());
        trackedObject.setLastChangeDate(securityContent.getDeployedOn());
        trackedObject.setCreationDate(new Date());
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    /**
     * The payload entry of a security content object; the payload carries its metadata, never the
     * secret itself.
     */
    public static BlobStoreEntry createBlobStoreEntryForSecurityContent(SecurityContent securityContent, byte[] payload, String organizationId) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(securityContent.getName() + ".json");
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }
}
