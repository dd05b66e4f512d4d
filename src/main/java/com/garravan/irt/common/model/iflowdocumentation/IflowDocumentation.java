package com.garravan.irt.common.model.iflowdocumentation;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The AI documentation of one iFlow version (tracked object): the JSON text the model wrote, the
 * payload it was written for, and where generation stands (PENDING, IN_BATCH, COMPLETED, FAILED).
 */
@Getter
@Setter
@ToString(callSuper = true)
public class IflowDocumentation extends AbstractEntity {

    private String trackedObjectId;
    private String agentId;
    @JsonIgnore
    private String organizationId;
    /**
     * Payload (blob store entry) of the tracked object the documentation was requested for.
     */
    private String payloadId;
    private IflowDocumentationStatus status;
    @ToString.Exclude
    private String documentationText;
    private String modelName;
    /**
     * The iFlow content batch the request was sent in, while and after it is IN_BATCH.
     */
    private String batchId;
    private String errorGenerationMsg;
    private Date createdAt;
    private Date lastUpdatedAt;

    /**
     * The payload loaded for building the batch request; not stored.
     */
    @JsonIgnore
    @ToString.Exclude
    private transient BlobStoreEntry blobStoreEntry;

    public void assignToBatch(String batchId) {
        this.batchId = batchId;
    }

    public void markAsFailed(String errorMessage) {
        this.status = IflowDocumentationStatus.FAILED;
        this.errorGenerationMsg = errorMessage;
        this.lastUpdatedAt = new Date();
    }
}
