package com.garravan.irt.devops.transport.rest.publicapi.v1.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Ids of the transport processes started.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ExecuteTransportsResponseV1 {

    private List<String> transportProcessIds = new ArrayList<>();
}
