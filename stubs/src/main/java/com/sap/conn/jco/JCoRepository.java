/*
 * Stand-in for SAP Java Connector (JCo, com.sap.conn.jco), which SAP ships only to its customers and
 * no registry serves. Only what DualStackRfcCallClient calls; destinations lead to the stand-in
 * ABAP systems of standin.jco, which compute the answers from what is stored in them.
 */
package com.sap.conn.jco;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.jco.RfcFunctionModule;

/**
 * The function modules a system offers.
 */
public final class JCoRepository {

    private final Map<String, RfcFunctionModule> modules = new ConcurrentHashMap<>();

    public void addFunctionModule(RfcFunctionModule module) {
        modules.put(module.name(), module);
    }

    /**
     * A new call of the named function, or null when the system has no such function.
     */
    public JCoFunction getFunction(String name) {
        RfcFunctionModule module = modules.get(name);
        return module == null ? null : new JCoFunction(module);
    }

    public boolean contains(String name) {
        return modules.containsKey(name);
    }
}
