package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.CertificateType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A certificate (key store) of an organization, e.g. the SAP Passport used to log on to a tenant.
 * The password is kept encrypted.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class Certificate extends AbstractEntity {

    private String organizationId;

    private String name;

    private CertificateType type;

    @ToString.Exclude
    private byte[] content;

    @ToString.Exclude
    private String password;
}
