/*
 * Stand-in for the SAP PI/PO object access EJB client (com.sap.aii.ib.*, shipped with SAP NetWeaver
 * PI and not served by any registry). Only what ObjectAccessBeanClient calls; the answers come from
 * the stand-in system in standin.pi.
 */
package com.sap.aii.ib.core.login;

/**
 * The user was not given or may not use the registry.
 */
public class UserAuthenticationException extends Exception {

    public UserAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
