package com.garravan.irt.devops.transport.rest.publicapi.v1.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Id of the transport process started; its result is read with GET /api/v1/transport/process/{id}.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ExecuteTransportResponseV1 {

    private String transportProcessId;
}
