package com.garravan.irt.devops.pitocpimigration.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The table of the migration configuration that says which value of an iFlow parameter on one agent becomes which
 * value on another: each row maps an agent id to its cell.
 */
@Data
@NoArgsConstructor
public class ParameterValueReplacementTable implements Serializable {

    private List<Row> rows = new ArrayList<>();

    /**
     * One value across the agents: agent id to the cell holding the value on that agent.
     */
    public static class Row extends LinkedHashMap<String, Cell> {
    }

    /**
     * The value on one agent.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Cell implements Serializable {
        private String value;
    }
}
