/*
 * Picks a charset name for a byte payload by testing an ordered list of rules, each of which may
 * restrict partner, message name, file type and a regex over the payload. The first rule whose set
 * restrictions all hold supplies its encoding. If no rule matches, or there are no rules or no
 * payload bytes, Utils.determineEncoding decides instead. The validation methods let callers
 * reject a rule that has no partner, message or file-type restriction, has a blank encoding, or
 * has a regex that does not compile.
 */
package com.garravan.commons.encoding;

import com.garravan.commons.Utils;
import com.garravan.diff.core.enumeration.FileType;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

@Getter
@Setter
@ToString
@Slf4j
public class EncodingDeterminationRule implements Serializable {

    private List<String> partners;
    private List<String> messages;
    private FileType fileType;
    /**
     * Searched with find, so it may match anywhere, against the payload decoded as ISO-8859-1,
     * where each char stands for exactly one byte.
     */
    private String payloadMatchingExpression;
    private String encoding;

    public static String determineEncoding(
            List<EncodingDeterminationRule> encodingDeterminationRules,
            FileType fileType,
            String partner,
            String messageName,
            byte[] payload
    ) {
        log.trace("#determineEncoding(List<EncodingDeterminationRule> encodingDeterminationRules, FileType fileType, String partner, String message, byte[] payload): {}, {}, {}, {}, ...",
                encodingDeterminationRules, fileType, partner, messageName);
        // A null or empty rule list, or a null or empty payload, skips the rules and passes the
        // payload unchanged to the fallback.
        if (CollectionUtils.isNotEmpty(encodingDeterminationRules) && ArrayUtils.isNotEmpty(payload)) {
            // ISO-8859-1 maps every byte to one char, so the payload can be matched by regex without loss
            String stringifiedPayload = new String(payload, StandardCharsets.ISO_8859_1);
            // List order is priority: a broad rule placed before a narrower one hides it.
            for (EncodingDeterminationRule encodingDeterminationRule : encodingDeterminationRules) {
                if (encodingDeterminationRuleIsMatched(encodingDeterminationRule, fileType, partner, messageName, stringifiedPayload)) {
                    return encodingDeterminationRule.getEncoding();
                }
            }
        }
        return Utils.determineEncoding(payload);
    }

    /**
     * Any exception, not only IllegalArgumentException, turns into false, so the reason is lost;
     * use validateThrowingError to get the message.
     */
    public boolean validate() {
        try {
            validateThrowingError();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public void validateThrowingError() {
        if (CollectionUtils.isEmpty(partners)
                && CollectionUtils.isEmpty(messages)
                && getFileType() == null
        ) {
            throw new IllegalArgumentException(String.format("Encoding determination rule must have at least partners, messages or fileType: %s", this));
        }
        if (StringUtils.isBlank(encoding)) {
            throw new IllegalArgumentException(String.format("Encoding determination rule must have encoding value: %s", this));
        }
        if (StringUtils.isNotBlank(payloadMatchingExpression)) {
            try {
                Pattern.compile(payloadMatchingExpression);
            } catch (PatternSyntaxException ex) {
                throw new IllegalArgumentException(String.format("Encoding determination rule has invalid payload matching expression: %s, %s", this, ExceptionUtils.getMessage(ex)));
            }
        }
    }

    /**
     * A null or empty list and a null file type mean "any value", so a rule with partners [A] and
     * nothing else matches every call with partner A.
     */
    private static boolean encodingDeterminationRuleIsMatched(
            EncodingDeterminationRule encodingDeterminationRule,
            FileType fileType,
            String partner,
            String message,
            String payload
    ) {
        if (CollectionUtils.isNotEmpty(encodingDeterminationRule.getPartners())
                && !encodingDeterminationRule.getPartners().contains(partner)) {
            return false;
        }
        if (CollectionUtils.isNotEmpty(encodingDeterminationRule.getMessages())
                && !encodingDeterminationRule.getMessages().contains(message)) {
            return false;
        }
        if (encodingDeterminationRule.getFileType() != null
                && !encodingDeterminationRule.getFileType().equals(fileType)) {
            return false;
        }
        if (StringUtils.isNotEmpty(encodingDeterminationRule.getPayloadMatchingExpression())) {
            // The expression is compiled on every call, and a rule that was never validated can
            // make determineEncoding throw PatternSyntaxException here.
            Pattern pattern = Pattern.compile(encodingDeterminationRule.getPayloadMatchingExpression());
            Matcher matcher = pattern.matcher(payload);
            return matcher.find();
        }
        return true;
    }
}
