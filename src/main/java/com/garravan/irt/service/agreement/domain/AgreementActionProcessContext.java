package com.garravan.irt.service.agreement.domain;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.progress.AbstractProcessContext;
import com.garravan.irt.service.agreement.api.dto.AgreementAction;
import com.garravan.irt.service.agreement.api.dto.AgreementActionProcessRequest;

import lombok.Getter;
import lombok.ToString;

/**
 * State of one agreement action process, kept in memory by AgreementActionProcessManager.
 */
@Getter
@ToString(callSuper = true)
public class AgreementActionProcessContext extends AbstractProcessContext<AgreementActionProcessStage> {

    private final AgreementActionProcessRequest request;

    public AgreementActionProcessContext(String processId,
                                         String organizationId,
                                         AgreementActionProcessStage stage,
                                         RequestContext requestContext,
                                         AgreementActionProcessRequest request) {
        super(processId, organizationId, stage, requestContext);
        this.request = request;
    }

    @Override
    public String getProcessTitle() {
        AgreementAction action = request.getAgreementAction();
        if (action == null) {
            return "Agreement action process";
        }
        return switch (action) {
            case ACTIVATE -> "Agreement activation process";
            case DEACTIVATE -> "Agreement deactivation process";
            case UPDATE -> "Agreement update process";
            case DELETE -> "Agreement deletion process";
        };
    }

    /**
     * The stage the action itself runs in, once the initial synchronization is done.
     */
    public AgreementActionProcessStage getActionStage() {
        return switch (request.getAgreementAction()) {
            case ACTIVATE -> AgreementActionProcessStage.ACTIVATE_AGREEMENT;
            case DEACTIVATE -> AgreementActionProcessStage.DEACTIVATE_AGREEMENT;
            case UPDATE -> AgreementActionProcessStage.UPDATE_AGREEMENT;
            case DELETE -> AgreementActionProcessStage.DELETE_AGREEMENT;
        };
    }
}
