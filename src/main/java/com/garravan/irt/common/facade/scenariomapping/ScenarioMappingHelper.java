package com.garravan.irt.common.facade.scenariomapping;

import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.testingtool.ScenarioMapping;

/**
 * Translates PRO message headers between systems with the organization's scenario mapping, and
 * handles the wildcard ("*") virtual receiver of receiver determinations.
 */
public final class ScenarioMappingHelper {

    public static final String WILDCARD = "*";

    private ScenarioMappingHelper() {
    }

    /**
     * A copy of the header with its sender and receiver parties and components renamed to their
     * names on the target system; interface name and namespace stay as they are. A null mapping
     * gives an unchanged copy.
     */
    public static MessageHeaderID mapMessageHeaderID(MessageHeaderID messageHeaderID, ScenarioMapping scenarioMapping, String sourceSystemId, String targetSystemId) {
        if (scenarioMapping == null) {
            return copy(messageHeaderID);
        }
        return MessageHeaderID.builder()
            .senderPartyID(scenarioMapping.mapParty(messageHeaderID.getSenderPartyID(), sourceSystemId, targetSystemId))
            .senderComponentID(scenarioMapping.mapComponent(messageHeaderID.getSenderComponentID(), sourceSystemId, targetSystemId))
            .interfaceName(messageHeaderID.getInterfaceName())
            .interfaceNamespace(messageHeaderID.getInterfaceNamespace())
            .receiverPartyID(scenarioMapping.mapParty(messageHeaderID.getReceiverPartyID(), sourceSystemId, targetSystemId))
            .receiverComponentID(scenarioMapping.mapComponent(messageHeaderID.getReceiverComponentID(), sourceSystemId, targetSystemId))
            .build();
    }

    /**
     * True when the receiver party or component of the header is the wildcard "*".
     */
    public static boolean hasWildcardVirtualReceiver(MessageHeaderID messageHeaderID) {
        return WILDCARD.equals(messageHeaderID.getReceiverPartyID()) || WILDCARD.equals(messageHeaderID.getReceiverComponentID());
    }

    /**
     * A copy of the header where a wildcard receiver party or component is replaced by "", the
     * value of a header without virtual receiver; other values are kept.
     */
    public static MessageHeaderID removeWildcardVirtualReceiver(MessageHeaderID messageHeaderID) {
        MessageHeaderID result = copy(messageHeaderID);
        if (WILDCARD.equals(result.getReceiverPartyID())) {
            result.setReceiverPartyID("");
        }
        if (WILDCARD.equals(result.getReceiverComponentID())) {
            result.setReceiverComponentID("");
        }
        return result;
    }

    private static MessageHeaderID copy(MessageHeaderID messageHeaderID) {
        return new MessageHeaderID(
            messageHeaderID.getSenderPartyID(),
            messageHeaderID.getSenderComponentID(),
            messageHeaderID.getInterfaceName(),
            messageHeaderID.getInterfaceNamespace(),
            messageHeaderID.getReceiverPartyID(),
            messageHeaderID.getReceiverComponentID()
        );
    }
}
