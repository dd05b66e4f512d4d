package com.garravan.irt.service.agreement.domain;

/**
 * Stages of an agreement action process.
 */
public enum AgreementActionProcessStage {
    INITIAL_SYNCHRONIZATION,
    ACTIVATE_AGREEMENT,
    DEACTIVATE_AGREEMENT,
    UPDATE_AGREEMENT,
    DELETE_AGREEMENT,
    POST_SYNCHRONIZATION,
    FINISHED
}
