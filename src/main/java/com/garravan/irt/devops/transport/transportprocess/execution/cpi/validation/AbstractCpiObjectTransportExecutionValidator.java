package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison.VersionNumberComparator;

import lombok.extern.slf4j.Slf4j;

/**
 * Checks shared by the import and rollback of CPI objects.
 */
@Slf4j
public abstract class AbstractCpiObjectTransportExecutionValidator {

    protected final TransportDao transportDao;
    protected final VersionNumberComparator versionNumberComparator = new VersionNumberComparator();

    protected AbstractCpiObjectTransportExecutionValidator(TransportDao transportDao) {
        this.transportDao = transportDao;
    }

    /**
     * Clears the error the previous run left on the item.
     */
    protected void cleanupErrorMessageFromTransportItem(TransportItem transportItem) {
        if (transportItem != null && transportItem.getErrorMessage() != null) {
            transportItem.setErrorMessage(null);
            transportDao.updateTransportItem(transportItem);
        }
    }

    /**
     * Clears the error and the validation errors and warnings of the item before it is checked
     * again.
     */
    protected void resetValidationStateForTargetTransportItem(TransportItem targetTransportItem) {
        targetTransportItem.setErrorMessage(null);
        targetTransportItem.getDeserializedAdditionalData().getValidationErrors().clear();
        targetTransportItem.getDeserializedAdditionalData().getValidationWarnings().clear();
        targetTransportItem.serializeAdditionalData();
    }

    /**
     * A security content object is transported with its secret, which is stored apart from the
     * object; without it the object is skipped and the item records why.
     */
    public void handleSecurityContentCredentialAbsence(TransportItem targetTransportItem,
                                                       ObjectTransportContext objectTransportContext,
                                                       TrackedObjectType objectType,
                                                       String objectName) {
        String errorMessage = String.format(
            "%s %s can't be transported: its credentials aren't stored. Enter them for the source object and run the transport again.",
            objectType, objectName
        );
        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
        objectTransportContext.setErrorMessage(errorMessage);
        targetTransportItem.setErrorMessage(errorMessage);
        transportDao.updateTransportItem(targetTransportItem);
    }
}
