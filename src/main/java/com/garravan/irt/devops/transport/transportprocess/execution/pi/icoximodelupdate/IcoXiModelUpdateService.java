package com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.pro.config.ProClientsConfig;
import com.garravan.irt.pro.ejbclient.ObjectAccessBeanClient;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.service.agent.AgentFieldsEncryptor;
import com.sap.aii.ib.bom.gen.XiKey;
import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.aii.ib.core.oa.XiObjectRetValContainer;
import com.sap.guid.GUID;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.event.Level;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;

/**
 * Updates the XI model of integrated configurations (ICOs) that were written to a target
 * changelist through the Directory API: a 7.5 ICO whose state holds prefix to namespace mappings
 * (used by the XPath conditions of its receiver rules) is opened for edit and saved again in the
 * same changelist through the object access EJB, so the model is rebuilt from the saved state.
 * Made only where the object access EJB client exists.
 */
@Service
@ConditionalOnClass(name = ProClientsConfig.OBJECT_ACCESS_CLASS)
@RequiredArgsConstructor
public class IcoXiModelUpdateService {

    private final ObjectAccessBeanClient objectAccessBeanClient;

    public void updateIcoXiModelIfNeeds(UpdateIcoXiModelRequest request, ProgressLogger progressLogger) {
        List<UpdateIcoXiModelRequest.IcoUpdate> icoUpdatesThatNeedXiModelUpdate = request.getIcoUpdates().stream()
            .filter(icoUpdate -> needsXiModelUpdate(icoUpdate.getIcoStatePreparedForTransport()))
            .toList();
        if (icoUpdatesThatNeedXiModelUpdate.isEmpty() || request.getChangeListID() == null) {
            return;
        }
        // the object access EJB logs on with the password as given, not as stored
        Agent targetAgent = SerializationUtils.clone(request.getTargetAgent());
        AgentFieldsEncryptor.decryptPasswords(targetAgent);
        GUID changeListGuid = parseGuid(request.getChangeListID().getChangeListID());
        progressLogger.logProgress(String.format("Updating XI model of %d integrated configurations", icoUpdatesThatNeedXiModelUpdate.size()));
        for (UpdateIcoXiModelRequest.IcoUpdate icoUpdate : icoUpdatesThatNeedXiModelUpdate) {
            String objectId = extractObjectId(icoUpdate.getIcoWsUpdateResult().getObjectModifyID());
            if (objectId == null) {
                progressLogger.logProgress(Level.WARN, "The directory answer names no object id of the integrated configuration, its XI model is not updated");
                continue;
            }
            XiKey xiKey = objectAccessBeanClient.getXiKey(objectId, TrackedObjectType.ICO, targetAgent);
            XiObjectRetValContainer editedObject = objectAccessBeanClient.edit(new XiReference(xiKey, null), RegistryType.INTEGRATION_DIRECTORY, targetAgent);
            if (CollectionUtils.isNotEmpty(editedObject.warnings())) {
                editedObject.warnings().forEach(warning -> progressLogger.logProgress(Level.WARN, warning));
            }
            XiObjectRetValContainer updatedObject = objectAccessBeanClient.update(
                editedObject.xiObject(),
                changeListGuid,
                RegistryType.INTEGRATION_DIRECTORY,
                targetAgent
            );
            if (updatedObject != null && CollectionUtils.isNotEmpty(updatedObject.warnings())) {
                updatedObject.warnings().forEach(warning -> progressLogger.logProgress(Level.WARN, warning));
            }
        }
        progressLogger.syncResult();
    }

    private static boolean needsXiModelUpdate(CommonIntegratedConfiguration ico) {
        // Only the 7.5 ICO carries prefix to namespace mappings.
        return ico != null
            && ico.getIntegratedConfiguration750() != null
            && CollectionUtils.isNotEmpty(ico.getIntegratedConfiguration750().getPrefixNamespaceMapping());
    }

    private static String extractObjectId(JsonNode objectModifyId) {
        if (objectModifyId == null) {
            return null;
        }
        JsonNode objectId = objectModifyId.findValue("ObjectID");
        return objectId == null || objectId.isNull() ? null : StringUtils.trimToNull(objectId.asString());
    }

    private static GUID parseGuid(String id) {
        return id.contains("-") ? GUID.parseGUID(id) : GUID.parseHexGUID(id);
    }
}
