package com.garravan.irt.ai.application.batch.service;

import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatchStatus;
import com.garravan.irt.dao.daowrapper.IflowContentBatchDao;

import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Moves a batch row to its final status (COMPLETED, PARTIAL_COMPLETED or FAILED), whatever its
 * batch type.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IflowContentBatchPersistenceService {

    private final IflowContentBatchDao iflowContentBatchDao;

    @Transactional
    public void markBatchAsFailed(IflowContentBatch iflowContentBatch, String failureMessage) {
        log.debug("#markBatchAsFailed batchId={} failureMessage={}", iflowContentBatch.getId(), failureMessage);
        iflowContentBatch.setStatus(IflowContentBatchStatus.FAILED);
        iflowContentBatch.setErrorMessage(failureMessage);
        iflowContentBatch.setUpdatedAt(new Date());
        iflowContentBatchDao.update(iflowContentBatch);
    }

    @Transactional
    public void markBatchAsCompleted(IflowContentBatch iflowContentBatch, String outputFileId) {
        log.debug("#markBatchAsCompleted batchId={} outputFileId={}", iflowContentBatch.getId(), outputFileId);
        iflowContentBatch.setStatus(IflowContentBatchStatus.COMPLETED);
        iflowContentBatch.setOpenaiOutputFileId(outputFileId);
        iflowContentBatch.setUpdatedAt(new Date());
        iflowContentBatchDao.update(iflowContentBatch);
    }

    @Transactional
    public void markBatchAsPartiallyCompleted(IflowContentBatch iflowContentBatch, String outputFileId, String batchErrorMessage) {
        log.debug(
                "#markBatchAsPartiallyCompleted batchId={} outputFileId={} batchErrorMessage={}",
                iflowContentBatch.getId(), outputFileId, batchErrorMessage
        );
        iflowContentBatch.setStatus(IflowContentBatchStatus.PARTIAL_COMPLETED);
        iflowContentBatch.setOpenaiOutputFileId(outputFileId);
        iflowContentBatch.setErrorMessage(batchErrorMessage);
        iflowContentBatch.setUpdatedAt(new Date());
        iflowContentBatchDao.update(iflowContentBatch);
    }
}
