/*
 * Stand-in for SAP Java Connector (JCo, com.sap.conn.jco), which SAP ships only to its customers and
 * no registry serves. Only what DualStackRfcCallClient calls; destinations lead to the stand-in
 * ABAP systems of standin.jco, which compute the answers from what is stored in them.
 */
package com.sap.conn.jco;

import java.util.Properties;

import standin.jco.RfcStandInSystem;

/**
 * A configured ABAP system; each call logs on to the system at the destination's host.
 */
public final class JCoDestination {

    private final String name;
    private final Properties properties;

    JCoDestination(String name, Properties properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getDestinationName() {
        return name;
    }

    public void ping() throws JCoException {
        connect();
    }

    public JCoRepository getRepository() throws JCoException {
        return connect().getRepository();
    }

    void execute(JCoFunction function) throws JCoException {
        connect().execute(function);
    }

    private RfcStandInSystem connect() throws JCoException {
        RfcStandInSystem system = RfcStandInSystem.at(properties.getProperty("jco.client.ashost"), properties.getProperty("jco.client.sysnr"));
        system.logon(properties.getProperty("jco.client.user"), properties.getProperty("jco.client.passwd"));
        return system;
    }
}
