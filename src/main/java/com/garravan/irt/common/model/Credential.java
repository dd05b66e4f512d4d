package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.CredentialType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A secret stored for an integration object (e.g. the client secret of an API proxy); the value is
 * kept encrypted.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class Credential extends AbstractEntity {

    private CredentialType type;

    @ToString.Exclude
    private String value;
}
