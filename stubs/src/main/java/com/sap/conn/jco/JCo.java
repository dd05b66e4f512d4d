/*
 * Stand-in for SAP Java Connector (JCo, com.sap.conn.jco), which SAP ships only to its customers and
 * no registry serves. Only what DualStackRfcCallClient calls; destinations lead to the stand-in
 * ABAP systems of standin.jco, which compute the answers from what is stored in them.
 */
package com.sap.conn.jco;

/**
 * Marks that the connector is on the classpath.
 */
public final class JCo {

    private JCo() {
    }

    public static String getVersion() {
        return "stand-in";
    }
}
