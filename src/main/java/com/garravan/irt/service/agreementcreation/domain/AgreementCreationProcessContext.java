package com.garravan.irt.service.agreementcreation.domain;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.progress.AbstractProcessContext;
import com.garravan.irt.service.agreementcreation.api.dto.AgreementCreationProcessRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * State of one agreement creation process: the request, the id of the created agreement and the
 * iFlows copied for it.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AgreementCreationProcessContext extends AbstractProcessContext<AgreementCreationProcessStage> {

    private final AgreementCreationProcessRequest request;
    private String agreementId;
    private final List<CopiedIFlow> copiedIFlows = Collections.synchronizedList(new ArrayList<>());

    public AgreementCreationProcessContext(String processId,
                                           String organizationId,
                                           AgreementCreationProcessStage stage,
                                           RequestContext requestContext,
                                           AgreementCreationProcessRequest request) {
        super(processId, organizationId, stage, requestContext);
        this.request = request;
    }

    @Override
    public String getProcessTitle() {
        return String.format("Creation process of agreement '%s'", request.getAgreementName());
    }

    /**
     * Notes an iFlow copied for the agreement, with the technical name of its package.
     */
    public void recordCopiedIFlow(String iFlowTechnicalName, String packageTechnicalName) {
        copiedIFlows.add(new CopiedIFlow(iFlowTechnicalName, packageTechnicalName));
    }

    /**
     * An iFlow copied for the agreement.
     */
    public record CopiedIFlow(String iFlowTechnicalName, String packageTechnicalName) {
    }
}
