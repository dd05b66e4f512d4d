/*
 * Carries the AS2 security settings for one system purpose and checks them through a validator
 * supplied by the caller, so that validator decides how failures are reported. Each message names
 * the purpose, so a failure can be traced to one set among several.
 */
package com.garravan.irt.service.b2b.businessentities.dto;

import com.garravan.irt.common.util.Validator;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
public class As2SecurityParametersDto {

    public static final List<String> EXPECTED_PURPOSES = List.of("Dev", "Test", "Prod");

    private String purpose;
    private String userAccount;
    private String alias;
    private String privateKeyAlias;
    private String agentId;
    /**
     * Left out of the generated toString so the secret is not printed when the object is logged.
     */
    @ToString.Exclude
    private String clientSecret;

    public void validate(Validator<IllegalArgumentException> validator) {
        validator.requireStringIsNotBlank(
            userAccount,
            String.format("userAccount must be defined for purpose '%s'", purpose)
        );

        validator.requireStringIsNotBlank(
            alias,
            String.format("alias must be defined for purpose '%s'", purpose)
        );

        validator.requireStringIsNotBlank(
            privateKeyAlias,
            String.format("privateKeyAlias must be defined for purpose '%s'", purpose)
        );

        // The secret must agree with the agent: it is required when agentId is non-blank and must
        // be blank otherwise. For example, agentId " " with clientSecret "x" fails the second
        // check, because whitespace-only counts as blank.
        if (StringUtils.isNotBlank(agentId)) {
            validator.requireStringIsNotBlank(
                clientSecret,
                String.format("clientSecret must be defined for purpose '%s' because an agent is assigned", purpose)
            );
        } else {
            validator.requireConditionIsMet(
                () -> StringUtils.isBlank(clientSecret),
                String.format("clientSecret is set for purpose '%s' but no agent is assigned", purpose)
            );
        }
    }
}
