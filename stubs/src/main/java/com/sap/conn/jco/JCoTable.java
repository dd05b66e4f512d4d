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
 * A table: rows of the same columns and a cursor on the current row, which the record methods
 * read and write.
 */
public final class JCoTable extends JCoRecord {

    private final List<String> columns;
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private int currentRow = -1;

    public JCoTable(List<String> columns) {
        this.columns = List.copyOf(columns);
    }

    /**
     * Adds an empty row at the end and makes it the current row.
     */
    public void appendRow() {
        Map<String, Object> row = new LinkedHashMap<>();
        columns.forEach(column -> row.put(column, null));
        rows.add(row);
        currentRow = rows.size() - 1;
    }

    public int getNumRows() {
        return rows.size();
    }

    public void setRow(int index) {
        if (index < 0 || index >= rows.size()) {
            throw new IndexOutOfBoundsException("No row " + index + " in a table of " + rows.size());
        }
        currentRow = index;
    }

    /**
     * The rows as a JSON array of objects keyed by column name.
     */
    @Override
    public String toJSON() {
        StringBuilder json = new StringBuilder();
        appendRowsJson(json);
        return json.toString();
    }

    void appendRowsJson(StringBuilder json) {
        json.append('[');
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) {
                json.append(',');
            }
            json.append('{');
            String separator = "";
            for (Map.Entry<String, Object> field : rows.get(i).entrySet()) {
                json.append(separator);
                appendJson(json, field.getKey());
                json.append(':');
                appendJson(json, field.getValue());
                separator = ",";
            }
            json.append('}');
        }
        json.append(']');
    }

    @Override
    protected Map<String, Object> fields() {
        if (currentRow < 0) {
            throw new IllegalStateException("The table has no current row");
        }
        return rows.get(currentRow);
    }

    @Override
    protected List<String> fieldNames() {
        return columns;
    }
}
