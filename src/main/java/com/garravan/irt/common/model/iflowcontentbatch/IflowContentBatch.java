package com.garravan.irt.common.model.iflowcontentbatch;

import com.garravan.irt.common.model.AbstractEntity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A batch job at OpenAI that carries iFlow content requests of one agent (documentation or
 * embeddings), with the ids of its input, output and error files and its state here.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class IflowContentBatch extends AbstractEntity {

    private String openaiBatchId;
    private String openaiInputFileId;
    private String openaiOutputFileId;
    private String openaiErrorFileId;
    private String agentId;
    private String organizationId;
    private BatchType batchType;
    private IflowContentBatchStatus status;
    private String errorMessage;
    private Date createdAt;
    private Date updatedAt;

    /**
     * A batch just created at OpenAI, IN_PROGRESS from now on.
     */
    public static IflowContentBatch newIflowContentBatch(
        String openaiBatchId,
        String openaiInputFileId,
        String agentId,
        String organizationId,
        BatchType batchType
    ) {
        Date now = new Date();
        IflowContentBatch iflowContentBatch = new IflowContentBatch();
        iflowContentBatch.setOpenaiBatchId(openaiBatchId);
        iflowContentBatch.setOpenaiInputFileId(openaiInputFileId);
        iflowContentBatch.setAgentId(agentId);
        iflowContentBatch.setOrganizationId(organizationId);
        iflowContentBatch.setBatchType(batchType);
        iflowContentBatch.setStatus(IflowContentBatchStatus.IN_PROGRESS);
        iflowContentBatch.setCreatedAt(now);
        iflowContentBatch.setUpdatedAt(now);
        return iflowContentBatch;
    }
}
