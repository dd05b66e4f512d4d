package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The secret part (password, client secret, secure parameter value) of a tracked security content
 * object, stored encrypted per tracked object version so that the object can be transported or
 * restored.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class SecurityContentCredential extends AbstractEntity {

    private String trackedObjectId;

    private String organizationId;

    @ToString.Exclude
    private String value;
}
