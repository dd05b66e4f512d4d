package com.garravan.irt.service.agreement.api.dto;

/**
 * What an agreement action process does with the selected agreements.
 */
public enum AgreementAction {
    ACTIVATE,
    DEACTIVATE,
    UPDATE,
    DELETE
}
