package com.garravan.irt.shared.auth;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer to a logout: the account type of the ended session and, for single logout, the URL the
 * browser goes to next.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LogoutResponseDto {

    private String accountType;
    private String logoutUrl;

    public LogoutResponseDto(String accountType) {
        this.accountType = accountType;
    }
}
