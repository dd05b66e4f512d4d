/*
 * Stand-in for SAP Java Connector (JCo, com.sap.conn.jco), which SAP ships only to its customers and
 * no registry serves. Only what DualStackRfcCallClient calls; destinations lead to the stand-in
 * ABAP systems of standin.jco, which compute the answers from what is stored in them.
 */
package com.sap.conn.jco;

/**
 * A destination, logon, communication or ABAP error.
 */
public class JCoException extends Exception {

    public JCoException(String message) {
        super(message);
    }

    public JCoException(String message, Throwable cause) {
        super(message, cause);
    }
}
