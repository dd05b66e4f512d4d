package com.garravan.irt.shared.auth;

import com.garravan.irt.common.model.enumeration.AccountType;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of the access_token table: the digest of a bearer token and the serialized
 * authentication it stands for.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IrtAccessToken {

    private String sessionId;
    private byte[] userSession;
    private Date createdAt;
    private Date lastAccessedAt;
    private String refreshToken;
    private AccountType accountType;
    private String username;
}
