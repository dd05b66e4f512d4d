package com.garravan.integration.directory.dto;


import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Mapping parameters.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MappingParameters implements Serializable {

    @Builder.Default
    private List<IntegerProperty> integer = new ArrayList<>();
    @Builder.Default
    private List<RestrictedGenericProperty> string = new ArrayList<>();
    @Builder.Default
    private List<ChannelProperty> channel = new ArrayList<>();
}
