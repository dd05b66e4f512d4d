package com.garravan.irt.devops.transport.transportprocess.api.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Ids of the transport processes registered for a multi-transport request.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class StartMultipleTransportProcessesResult {

    private List<String> registeredTransportProcessIds = new ArrayList<>();
}
