/*
 * Builds the ordered list of receiver agreement keys to try for a matched interface determination
 * and one receiver interface. A concrete key is assembled from the determination's sender and
 * receiver plus the interface's name and namespace. Eleven variants then replace the sender party,
 * sender component, interface name and namespace with "*" in a fixed order. No state is kept, and
 * the private constructor prevents instances.
 */
package com.garravan.irt.devops.pitocpimigration.utils;

import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.devops.pitocpimigration.dto.MatchedInterfaceDetermination;

import java.util.Arrays;
import java.util.List;

public final class ReceiverAgreementMatcher {

    private ReceiverAgreementMatcher() {
    }

    /**
     * The twelve keys come in four groups of three: sender party and component both kept, party
     * wildcarded, component wildcarded, both wildcarded. Within each group the interface name is
     * wildcarded before the namespace, and no key wildcards the namespace while keeping the name.
     * A concrete sender component therefore survives through the first six keys, a concrete party
     * only through the first three.
     */
    public static List<MessageHeaderID> wildcardCandidates(MatchedInterfaceDetermination interfaceDetermination, DesignObjectID receiverInterface) {
        MessageHeaderID concreteId = receiverAgreementId(interfaceDetermination, receiverInterface);

        String party = concreteId.getSenderPartyID();
        String component = concreteId.getSenderComponentID();
        String name = concreteId.getInterfaceName();
        String namespace = concreteId.getInterfaceNamespace();
        String any = "*";

        // Keys from the concrete one to the fully wildcarded one; the receiver part stays fixed
        return Arrays.asList(
            key(concreteId, party, component, name, namespace),
            key(concreteId, party, component, any, namespace),
            key(concreteId, party, component, any, any),
            key(concreteId, any, component, name, namespace),
            key(concreteId, any, component, any, namespace),
            key(concreteId, any, component, any, any),
            key(concreteId, party, any, name, namespace),
            key(concreteId, party, any, any, namespace),
            key(concreteId, party, any, any, any),
            key(concreteId, any, any, name, namespace),
            key(concreteId, any, any, any, namespace),
            key(concreteId, any, any, any, any)
        );
    }

    /**
     * The sender comes from the determination's sender, the interface from the receiver interface,
     * and the receiver from the determination's receiver.
     */
    private static MessageHeaderID receiverAgreementId(MatchedInterfaceDetermination interfaceDetermination, DesignObjectID receiverInterface) {
        return MessageHeaderID.builder()
            .senderPartyID(interfaceDetermination.getSender().getPartyID())
            .senderComponentID(interfaceDetermination.getSender().getComponentID())
            .interfaceName(receiverInterface.getName())
            .interfaceNamespace(receiverInterface.getNamespace())
            .receiverPartyID(interfaceDetermination.getReceiver().getPartyID())
            .receiverComponentID(interfaceDetermination.getReceiver().getComponentID())
            .build();
    }

    /**
     * Receiver party and component are copied from the concrete key, so all twelve keys share
     * them.
     */
    private static MessageHeaderID key(MessageHeaderID concreteId, String senderParty, String senderComponent, String interfaceName, String interfaceNamespace) {
        return MessageHeaderID.builder()
            .senderPartyID(senderParty)
            .senderComponentID(senderComponent)
            .interfaceName(interfaceName)
            .interfaceNamespace(interfaceNamespace)
            .receiverPartyID(concreteId.getReceiverPartyID())
            .receiverComponentID(concreteId.getReceiverComponentID())
            .build();
    }
}
