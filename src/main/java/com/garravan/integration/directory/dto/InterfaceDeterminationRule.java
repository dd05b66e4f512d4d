package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Interface determination rule.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InterfaceDeterminationRule implements Serializable {

    @Builder.Default
    private List<DesignObjectID> interface_ = new ArrayList<>();
    private String operation;
    private Condition condition;
    private DesignObjectID mapping;
    private MappingParameters mappingParameters;

    /**
     * The receiver interfaces of the rule (the Interface element; "interface" is a Java keyword).
     */
    public List<DesignObjectID> getInterface() {
        return interface_;
    }

    public void setInterface(List<DesignObjectID> interfaces) {
        this.interface_ = interfaces;
    }
}
