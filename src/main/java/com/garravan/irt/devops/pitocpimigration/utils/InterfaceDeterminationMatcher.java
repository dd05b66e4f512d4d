/*
 * Picks the interface determination for a message header by trying progressively wildcarded header
 * keys against a map and taking the first hit. wildcardCandidates builds the sixteen keys in a
 * fixed order, and findMostSpecific walks that order. When several keys are present, list order
 * alone decides which one wins.
 */
package com.garravan.irt.devops.pitocpimigration.utils;

import com.garravan.integration.directory.dto.InterfaceDetermination;
import com.garravan.integration.directory.dto.MessageHeaderID;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Shared matching logic for PI {@code messageHeaderIdToInterfaceDeterminationMap}.
 */
public final class InterfaceDeterminationMatcher {

    /**
     * Placed in a party or component slot of a map key to stand for any value.
     */
    public static final String WILDCARD = "*";

    private InterfaceDeterminationMatcher() {
    }

    /**
     * Lookup keys from most to least specific: the sender party, then the sender component, then both are
     * replaced by {@code *}, and for each sender combination the receiver party and component are widened the same way.
     */
    public static List<MessageHeaderID> wildcardCandidates(
            MessageHeaderID messageHeaderID,
            String resolvedReceiverPartyId,
            String resolvedReceiverComponentId
    ) {
        // Receiver IDs come from the arguments, not from messageHeaderID, and the interface name
        // and namespace are never widened. There are four sender groups of four: kept, party *,
        // component *, both *. Within each group the receiver order is exact, party *, component
        // *, both *, so the last key is all wildcards.
        String senderParty = messageHeaderID.getSenderPartyID();
        String senderComponent = messageHeaderID.getSenderComponentID();

        return Arrays.asList(
                candidate(messageHeaderID, senderParty, senderComponent, resolvedReceiverPartyId, resolvedReceiverComponentId),
                candidate(messageHeaderID, senderParty, senderComponent, WILDCARD, resolvedReceiverComponentId),
                candidate(messageHeaderID, senderParty, senderComponent, resolvedReceiverPartyId, WILDCARD),
                candidate(messageHeaderID, senderParty, senderComponent, WILDCARD, WILDCARD),
                candidate(messageHeaderID, WILDCARD, senderComponent, resolvedReceiverPartyId, resolvedReceiverComponentId),
                candidate(messageHeaderID, WILDCARD, senderComponent, WILDCARD, resolvedReceiverComponentId),
                candidate(messageHeaderID, WILDCARD, senderComponent, resolvedReceiverPartyId, WILDCARD),
                candidate(messageHeaderID, WILDCARD, senderComponent, WILDCARD, WILDCARD),
                candidate(messageHeaderID, senderParty, WILDCARD, resolvedReceiverPartyId, resolvedReceiverComponentId),
                candidate(messageHeaderID, senderParty, WILDCARD, WILDCARD, resolvedReceiverComponentId),
                candidate(messageHeaderID, senderParty, WILDCARD, resolvedReceiverPartyId, WILDCARD),
                candidate(messageHeaderID, senderParty, WILDCARD, WILDCARD, WILDCARD),
                candidate(messageHeaderID, WILDCARD, WILDCARD, resolvedReceiverPartyId, resolvedReceiverComponentId),
                candidate(messageHeaderID, WILDCARD, WILDCARD, WILDCARD, resolvedReceiverComponentId),
                candidate(messageHeaderID, WILDCARD, WILDCARD, resolvedReceiverPartyId, WILDCARD),
                candidate(messageHeaderID, WILDCARD, WILDCARD, WILDCARD, WILDCARD)
        );
    }

    /**
     * Returns the first candidate present in the map, or empty when none of the sixteen is found.
     * For example, for sender P1/C1 and receiver R1/RC1, with keys (*, C1, *, *) and (P1, *, R1,
     * RC1) both mapped, the first key is eighth in the list and the second ninth, so the first
     * key's value is returned.
     */
    public static Optional<InterfaceDetermination> findMostSpecific(
            MessageHeaderID messageHeaderID,
            String resolvedReceiverPartyId,
            String resolvedReceiverComponentId,
            Map<MessageHeaderID, InterfaceDetermination> messageHeaderIdToInterfaceDeterminationMap
    ) {
        for (MessageHeaderID candidate : wildcardCandidates(messageHeaderID, resolvedReceiverPartyId, resolvedReceiverComponentId)) {
            // A key mapped to null counts as absent, and the search moves on to the next
            // candidate.
            InterfaceDetermination match = messageHeaderIdToInterfaceDeterminationMap.get(candidate);
            if (match != null) {
                return Optional.of(match);
            }
        }
        return Optional.empty();
    }

    private static MessageHeaderID candidate(
            MessageHeaderID source,
            String senderPartyId,
            String senderComponentId,
            String receiverPartyId,
            String receiverComponentId
    ) {
        // Each candidate is a new header built from the four given IDs plus the source's interface
        // name and namespace; only these six fields are set.
        return MessageHeaderID.builder()
                .senderPartyID(senderPartyId)
                .senderComponentID(senderComponentId)
                .interfaceName(source.getInterfaceName())
                .interfaceNamespace(source.getInterfaceNamespace())
                .receiverPartyID(receiverPartyId)
                .receiverComponentID(receiverComponentId)
                .build();
    }

}
