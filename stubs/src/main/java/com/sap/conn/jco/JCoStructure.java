/*
 * Stand-in for SAP Java Connector (JCo, com.sap.conn.jco), which SAP ships only to its customers and
 * no registry serves. Only what DualStackRfcCallClient calls; destinations lead to the stand-in
 * ABAP systems of standin.jco, which compute the answers from what is stored in them.
 */
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A structure (a flat record) of a parameter list.
 */
public final class JCoStructure extends JCoRecord {

    private final Map<String, Object> fields;

    /**
     * Takes the layout: the field names in order with their initial values (a nested structure or
     * table for such fields).
     */
    public JCoStructure(Map<String, Object> layout) {
        this.fields = new LinkedHashMap<>(layout);
    }

    @Override
    protected Map<String, Object> fields() {
        return fields;
    }

    @Override
    protected List<String> fieldNames() {
        return new ArrayList<>(fields.keySet());
    }
}
