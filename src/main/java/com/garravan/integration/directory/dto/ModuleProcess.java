package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Module process of a communication channel: the module chain (process steps) and the
 * parameter groups the steps refer to by id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModuleProcess implements Serializable {

    @Builder.Default
    private List<ProcessStep> processStep = new ArrayList<>();
    @Builder.Default
    private List<ParameterGroup> parameterGroup = new ArrayList<>();
}
