/*
 * Stand-in for the SAP PI/PO object access EJB client (com.sap.aii.ib.*, shipped with SAP NetWeaver
 * PI and not served by any registry). Only what ObjectAccessBeanClient calls; the answers come from
 * the stand-in system in standin.pi.
 */
package com.sap.aii.ib.core.login;

/**
 * A session for a registry could not be opened.
 */
public class LoginServiceException extends Exception {

    public LoginServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
