/*
 * Stand-in for SAP Java Connector (JCo, com.sap.conn.jco), which SAP ships only to its customers and
 * no registry serves. Only what DualStackRfcCallClient calls; destinations lead to the stand-in
 * ABAP systems of standin.jco, which compute the answers from what is stored in them.
 */
package com.sap.conn.jco;

/**
 * One field of a record, read and written through the record.
 */
public final class JCoField {

    private final JCoRecord record;
    private final String name;

    JCoField(JCoRecord record, String name) {
        this.record = record;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return record.getValue(name);
    }

    public String getString() {
        return record.getString(name);
    }

    public byte[] getByteArray() {
        Object value = getValue();
        if (value == null) {
            return null;
        }
        if (value instanceof byte[] bytes) {
            return bytes.clone();
        }
        throw new IllegalStateException("Field " + name + " holds no bytes");
    }

    public void setValue(Object value) {
        record.setValue(name, value);
    }
}
