package com.garravan.integration.directory.dto;

import java.io.Serializable;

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
public class ChannelProperty implements Serializable {

    private String name;
    private String value;
}
