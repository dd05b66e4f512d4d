package com.garravan.irt.devops.pitocpimigration.dto;

/**
 * How the receiver and interface determinations of a pipeline migration become XSLTs of the Partner Directory:
 * one XSLT for all, one per receiver, or none (point to point, a single interface).
 */
public enum XsltMode {

    MULTIPLE_XSLTS,
    P2P,
    SINGLE_XSLT
}
