package com.garravan.irt.devops.pitocpimigration.dto;

/**
 * TODO-DOC XsltMode.
 */
public enum XsltMode {

    MULTIPLE_XSLTS,
    P2P,
    SINGLE_XSLT
}
