package com.garravan.irt.common.facade.dto;

import com.garravan.irt.common.model.TrackedObject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The old and the new version of one message mapping with their payloads; the old side is null
 * for a new mapping and the new side for a removed one.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = {"oldMessageMappingPayload", "newMessageMappingPayload"})
public class PairOfMessageMappings {

    private TrackedObject oldMessageMapping;
    private byte[] oldMessageMappingPayload;
    private TrackedObject newMessageMapping;
    private byte[] newMessageMappingPayload;
}
