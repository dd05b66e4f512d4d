package com.garravan.irt.service.b2b.businessentities.process;

import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.service.b2b.businessentities.domain.AbstractBusinessEntityProcessContext;
import com.garravan.irt.service.b2b.businessentities.domain.BusinessEntityProcessStage;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.springframework.stereotype.Service;

/**
 * Ends business entity processes: marks the registered context finished, with the error message
 * when the process failed, and returns it (the body the finishing route logs the title of).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class BusinessEntityProcessFinalizer {

    private final BusinessEntityProcessManager businessEntityProcessManager;

    public AbstractBusinessEntityProcessContext finishBusinessEntityProcessIfRegistered(
        @Header("processId") String processId,
        @Header("errorMessage") String errorMessage
    ) {
        log.debug("#finishBusinessEntityProcessIfRegistered: processId = {}, errorMessage = {}", processId, errorMessage);
        AbstractBusinessEntityProcessContext context;
        try {
            context = businessEntityProcessManager.getBusinessEntityProcessContext(processId);
        } catch (ObjectNotFoundException ex) {
            log.warn("Business entity process {} is not registered: {}", processId, ex.getMessage());
            return null;
        }
        if (!context.isFinished()) {
            context.setStage(BusinessEntityProcessStage.FINISHED);
            context.finish(errorMessage);
        }
        return context;
    }
}
