package com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Answer of a started removal of the IRT modules from the channels of a PRO system.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class RemoveAllModulesResponse {

    @Schema(description = "Id of the started module removal request")
    private String requestId;
}
