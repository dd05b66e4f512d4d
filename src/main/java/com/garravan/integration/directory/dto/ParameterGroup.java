package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Parameter group of a module: the module parameters under the group id a process step names.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ParameterGroup implements Serializable {

    private String parameterGroupID;
    @Builder.Default
    private List<RestrictedGenericProperty> parameter = new ArrayList<>();
}
