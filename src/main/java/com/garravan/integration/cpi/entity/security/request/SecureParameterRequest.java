package com.garravan.integration.cpi.entity.security.request;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Creating or changing a secure parameter (its secure value).
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class SecureParameterRequest extends SecurityContentRequest {

    @ToString.Exclude
    private String secureParam;
}
