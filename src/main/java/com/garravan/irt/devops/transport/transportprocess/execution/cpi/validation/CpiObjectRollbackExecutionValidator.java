package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation;

import com.garravan.integration.cpi.entity.cpi_api_package.IntegrationPackage;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Checks before the rollback of CPI objects.
 */
@Slf4j
@Service
public class CpiObjectRollbackExecutionValidator extends AbstractCpiObjectTransportExecutionValidator {

    public CpiObjectRollbackExecutionValidator(TransportDao transportDao) {
        super(transportDao);
    }

    /**
     * The configuration of an iFlow can be rolled back only when its package still exists on the
     * target; otherwise the item is skipped, recorded in the process and saved.
     */
    public boolean validateIfItIsPossibleToRollbackIFlowConfiguration(TransportItem targetTransportItem,
                                                                       IntegrationPackage integrationPackage,
                                                                       TrackedObject currentStateOfIFlow,
                                                                       TransportProcess transportProcess,
                                                                       ObjectTransportContext objectTransportContext) {
        if (integrationPackage != null) {
            return true;
        }
        String errorMessage = String.format(
            "It is impossible to rollback configuration of IFlow %s, because its package %s wasn't found on the target system.",
            currentStateOfIFlow.getName(),
            currentStateOfIFlow.getDeserializedAdditionalData().getPackageTechnicalName()
        );
        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
        objectTransportContext.setErrorMessage(errorMessage);
        targetTransportItem.setErrorMessage(errorMessage);
        transportProcess.getResultItems().add(objectTransportContext);
        transportDao.updateTransportItem(targetTransportItem, transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession());
        return false;
    }
}
