package com.garravan.irt.service.agreementcreation.domain;

/**
 * Stages of an agreement creation process.
 */
public enum AgreementCreationProcessStage {
    CREATE_AGREEMENT,
    POST_SYNCHRONIZATION,
    FINISHED
}
