/*
 * Holds a business entity's communication settings: sender and receiver data, AS2 accounts and AS2
 * functional acknowledgement data. It checks them against rules that depend on the tracked object
 * type. Each validate method stands alone and reports problems only through the validator it
 * receives, so a caller picks which parts to check and can share one validator across them.
 */
package com.garravan.irt.service.b2b.businessentities.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Validator;

import java.util.HashSet;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@ToString
public class CommunicationsParametersDto {
    // Sender communication data
    String senderAdapterType;
    String senderCommunicationName;
    String senderCommunicationAliasPrefix;
    String senderAs2PartnerId;

    // Receiver communication data
    String receiverAdapterType;
    String receiverCommunicationName;
    String receiverCommunicationAliasPrefix;
    String receiverProcessDirectUrl;

    // Extra communication data
    String as2FunctionalAcknowledgementsSenderName;
    String as2FunctionalAcknowledgementsSenderAlias;

    // AS2 accounts
    List<As2SecurityParametersDto> as2SecurityParameters;

    /**
     * Adapter type, communication name and alias prefix must be non-blank for every type. The
     * partner ID is checked only for TPM partner profiles whose sender adapter type is exactly
     * "AS2".
     */
    public void validateSenderSide(Validator<IllegalArgumentException> validator, TrackedObjectType trackedObjectType) {
        validator.requireStringIsNotBlank(senderAdapterType, "senderAdapterType must be defined");
        validator.requireStringIsNotBlank(senderCommunicationName, "senderCommunicationName must be defined");
        validator.requireStringIsNotBlank(senderCommunicationAliasPrefix, "senderCommunicationAliasPrefix must be defined");
        if (TrackedObjectType.isTpmPartnerProfileType(trackedObjectType) && "AS2".equals(senderAdapterType)) {
            // The pattern accepts 1 to 60 characters drawn from letters, digits and . _ ~ @ -, so
            // "PARTNER_01" passes, while a null ID, an empty ID or one containing a space fails.
            validator.requireConditionIsMet(
                () -> senderAs2PartnerId != null && senderAs2PartnerId.matches("^[A-Za-z0-9._~@-]{1,60}$"),
                "AS2 Partner ID must contain characters from [A-Za-z0-9._~@-] and should be less than 60 characters in length"
            );
        }
    }

    public void validateReceiverSide(Validator<IllegalArgumentException> validator) {
        validator.requireStringIsNotBlank(receiverAdapterType, "receiverAdapterType must be defined");
        validator.requireStringIsNotBlank(receiverCommunicationName, "receiverCommunicationName must be defined");
        validator.requireStringIsNotBlank(receiverCommunicationAliasPrefix, "receiverCommunicationAliasPrefix must be defined");
        // The URL is required only when the adapter type is exactly "Process_Direct"; any other
        // spelling skips this check.
        if ("Process_Direct".equals(receiverAdapterType)) {
            validator.requireStringIsNotBlank(receiverProcessDirectUrl, "receiverProcessDirectUrl must be defined");
        }
    }

    public void validateAs2SecurityParameters(Validator<IllegalArgumentException> validator, TrackedObjectType trackedObjectType) {
        // Every type other than a cloud subsidiary skips all the AS2 account checks below.
        if (TrackedObjectType.CLOUD_SUBSIDIARY != trackedObjectType) {
            return;
        }

        validator.requireCollectionIsNotEmpty(as2SecurityParameters, "as2SecurityParameters must be defined");
        // Stops on a null or empty list so the stream steps below never run on it, in case the
        // requirement above records the error instead of throwing.
        if (CollectionUtils.isEmpty(as2SecurityParameters)) {
            return;
        }

        List<String> purposes = as2SecurityParameters.stream().map(As2SecurityParametersDto::getPurpose).toList();
        // Passes only when the row count equals the number of expected purposes and every expected
        // purpose appears. With three expected purposes, rows Dev, Dev, Prod fail because one is
        // missing, and four rows fail on the count.
        validator.requireConditionIsMet(
            () -> purposes.size() == As2SecurityParametersDto.EXPECTED_PURPOSES.size()
                && new HashSet<>(purposes).containsAll(As2SecurityParametersDto.EXPECTED_PURPOSES),
            "as2SecurityParameters must contain exactly one row for each purpose: Dev, Test, Prod"
        );

        // Blank aliases are left out, so several rows without an alias are not taken as
        // duplicates. Lowercasing makes "Main" and "main" collide.
        List<String> lowercaseAliases = as2SecurityParameters.stream()
            .map(As2SecurityParametersDto::getAlias)
            .filter(StringUtils::isNotBlank)
            .map(String::toLowerCase)
            .toList();
        validator.requireConditionIsMet(
            () -> lowercaseAliases.size() == new HashSet<>(lowercaseAliases).size(),
            "as2SecurityParameters aliases must be unique (compared case-insensitively)"
        );

        // Unlike aliases, user accounts are compared case-sensitively, so "User1" and "user1" both
        // pass; blank ones are skipped.
        List<String> userAccounts = as2SecurityParameters.stream()
            .map(As2SecurityParametersDto::getUserAccount)
            .filter(StringUtils::isNotBlank)
            .toList();
        validator.requireConditionIsMet(
            () -> userAccounts.size() == new HashSet<>(userAccounts).size(),
            "as2SecurityParameters user accounts must be unique"
        );

        // Each row then applies its own checks against the same validator.
        as2SecurityParameters.forEach(row -> row.validate(validator));
    }

    public void validateAs2FunctionalAcknowledgementsParameters(Validator<IllegalArgumentException> validator, TrackedObjectType trackedObjectType) {
        // Sender name and alias are required only for TPM companies or subsidiaries; other types
        // leave them unchecked.
        if (TrackedObjectType.isTpmCompanyOrSubsidiary(trackedObjectType)) {
            validator.requireStringIsNotBlank(as2FunctionalAcknowledgementsSenderName, "as2FunctionalAcknowledgementsSenderName must be defined");
            validator.requireStringIsNotBlank(as2FunctionalAcknowledgementsSenderAlias, "as2FunctionalAcknowledgementsSenderAlias must be defined");
        }

    }

}
