package com.garravan.irt.testing.sharedconfig.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Changes an existing shared comparison configuration, found by its id.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class UpdateSharedConfigRequest extends CreateSharedConfigRequest {

    private String id;
}
