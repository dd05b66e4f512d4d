package com.garravan.irt.idp;

import com.garravan.irt.common.exception.ApplicationException;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Validates the SAML request id that is formatted into the SAML response and assertion templates.
 * <p>
 * The value is restricted to a bounded, XML-name-safe character set so that it can't inject markup
 * into the rendered SAML XML.
 */
final class SamlRequestIdValidator {

    /**
     * The length check runs before the pattern, so input over 256 characters fails with the length
     * message without being matched.
     */
    static final int MAX_LENGTH = 256;

    /**
     * The first character must be a letter, a decimal digit or an underscore, and later ones may
     * also be '.' or '-'. For example "_a1-b.2" passes and "-abc" fails. Quotes, '<', '&', ':' and
     * whitespace can never pass.
     */
    private static final Pattern ALLOWED_SAML_ID = Pattern.compile("[\\p{L}\\p{Nd}_][\\p{L}\\p{Nd}._-]*");

    private SamlRequestIdValidator() {
    }

    /**
     * Returns the supplied value unchanged if it is a non-blank, bounded, XML-name-safe identifier,
     * otherwise throws an {@link ApplicationException}.
     */
    static String validated(String samlRequestId) {
        // Null, empty and whitespace-only ids are all rejected here.
        if (StringUtils.isBlank(samlRequestId)) {
            throw new ApplicationException("samlRequestId must not be blank");
        }
        if (samlRequestId.length() > MAX_LENGTH) {
            throw new ApplicationException(String.format("samlRequestId must not be longer than %d characters", MAX_LENGTH));
        }
        if (!ALLOWED_SAML_ID.matcher(samlRequestId).matches()) {
            throw new ApplicationException("samlRequestId contains characters that are not valid in a SAML id");
        }
        return samlRequestId;
    }
}
