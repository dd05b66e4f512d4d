package com.garravan.integration.cpi.entity.security.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What creating or changing a security material sends: its name and description, with the
 * secret fields in the subclasses.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SecurityContentRequest {

    private String name;
    private String description;
}
