package com.garravan.irt.changetracking.artifactrestoring.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Request to restore CPI artifacts of an agent from tracked object versions.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class RestoreArtifactsRequest implements Serializable {

    private String agentId;
    private List<String> trackedObjectIds;
}
