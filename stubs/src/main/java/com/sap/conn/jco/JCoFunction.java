/*
 * Stand-in for SAP Java Connector (JCo, com.sap.conn.jco), which SAP ships only to its customers and
 * no registry serves. Only what DualStackRfcCallClient calls; destinations lead to the stand-in
 * ABAP systems of standin.jco, which compute the answers from what is stored in them.
 */
package com.sap.conn.jco;

import standin.jco.RfcFunctionModule;

/**
 * One call of a function module with its import and export parameters.
 */
public final class JCoFunction {

    private final RfcFunctionModule module;
    private final JCoParameterList importParameterList;
    private final JCoParameterList exportParameterList;

    JCoFunction(RfcFunctionModule module) {
        this.module = module;
        this.importParameterList = module.newImportParameterList();
        this.exportParameterList = module.newExportParameterList();
    }

    public String getName() {
        return module.name();
    }

    public JCoParameterList getImportParameterList() {
        return importParameterList;
    }

    public JCoParameterList getExportParameterList() {
        return exportParameterList;
    }

    /**
     * Runs the function on the destination's system; the export parameters hold its answer.
     */
    public void execute(JCoDestination destination) throws JCoException {
        destination.execute(this);
    }

    public RfcFunctionModule getModule() {
        return module;
    }
}
