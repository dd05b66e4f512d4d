package com.garravan.irt.common.model.transport;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A parameter as read from an object in one system: its metadata and its value there.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TransportConfigurationParameterMetadataAndValue implements Serializable {

    private TransportConfigurationParameterMetadata transportConfigurationParameterMetadata;

    private String value;
}
