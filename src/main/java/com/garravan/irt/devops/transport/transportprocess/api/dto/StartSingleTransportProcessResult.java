package com.garravan.irt.devops.transport.transportprocess.api.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Id of the transport process registered for a single-transport request.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class StartSingleTransportProcessResult {

    private String registeredTransportProcessId;
}
