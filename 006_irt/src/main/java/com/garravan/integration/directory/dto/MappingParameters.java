package com.garravan.integration.directory.dto;

import com.garravan.integration.tpm.entity.trading.Channel;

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
public class MappingParameters {

    private String integer;
    private String string;
    private Channel channel;
}
