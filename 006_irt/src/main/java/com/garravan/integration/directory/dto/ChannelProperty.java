package com.garravan.integration.directory.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Channel property.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChannelProperty {

    private String name;
    private String value;
}
