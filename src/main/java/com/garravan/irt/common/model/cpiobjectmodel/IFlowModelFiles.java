package com.garravan.irt.common.model.cpiobjectmodel;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The files of an iFlow archive that are read on their own: the BPMN model, the externalized
 * parameters (parameters.prop) and metainfo.prop.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IFlowModelFiles implements Serializable {

    private String bpmnModelPath;

    @ToString.Exclude
    private byte[] bpmnModel;

    /**
     * Content of src/main/resources/parameters.prop; null when the iFlow has none.
     */
    private String parametersProp;

    /**
     * Content of metainfo.prop; null when the iFlow has none.
     */
    private String metainfoContent;
}
