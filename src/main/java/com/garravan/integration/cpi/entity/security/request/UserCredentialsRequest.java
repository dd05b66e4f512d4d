package com.garravan.integration.cpi.entity.security.request;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Creating or changing user credentials (Kind default, User, Password, CompanyId).
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class UserCredentialsRequest extends SecurityContentRequest {

    private String user;
    @ToString.Exclude
    private String password;
    private String kind;
    private String companyId;
}
