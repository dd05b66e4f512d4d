package com.garravan.irt.common.model.transport;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A problem found in a transport configuration: the parameter and landscape item it concerns (when
 * it concerns one) and a readable message.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TransportConfigurationValidationError implements Serializable {

    private String parameterKey;

    private String landscapeItemId;

    private String message;
}
