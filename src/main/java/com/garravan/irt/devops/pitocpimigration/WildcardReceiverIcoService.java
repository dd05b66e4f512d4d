/*
 * Turns an ICO whose receiver is a wildcard ('*') into an ICO with concrete receivers, using the
 * Receiver Agreements linked to it. applyReceiverAgreements drives the work in a fixed order. It
 * collects the concrete receivers from the ICO's receiver rules and, when receivers are determined
 * at runtime, from the linked agreements. It then rewrites each wildcard receiver block into one
 * cloned block per matching receiver. Finally it adds one OutboundProcessing per new receiver and
 * interface, taking the channel from the agreement found for that receiver and interface. The
 * passed IntegratedConfiguration750 is changed in place, and every warning or info goes into the
 * shared MigrationLogData.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ReceiverDeterminationRule;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.dto.Receivers750;
import com.garravan.integration.directory.mapper.IntegratedConfiguration750ToIntegratedConfigurationMapper;
import com.garravan.integration.directory.util.DirectoryObjectsUtil;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.springframework.stereotype.Service;

/**
 * Determines the receivers of an ICO whose receiver is a wildcard ('*').
 * <p>
 * The channel of every receiver of such an ICO is defined in a Receiver Agreement linked to the
 * ICO. This service resolves both the receivers and their channels from those linked agreements.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class WildcardReceiverIcoService {

    /**
     * Finds the agreements linked to an ICO; it is the only injected dependency.
     */
    private final LinkedAgreementSearchService linkedAgreementSearchService;

    /**
     * Returns the Receiver Agreements linked to the given wildcard receiver ICO.
     */
    public List<IntegrationObject> findLinkedReceiverAgreements(IntegrationObject wildcardReceiverIco,
                                                                String organizationId,
                                                                boolean batchMode) {
        // Asks only for Receiver Agreements that come with a channel, so the list passed on to
        // applyReceiverAgreements is already limited to agreements with a channel.
        return linkedAgreementSearchService.findLinkedAgreementsWithChannel(
            wildcardReceiverIco, IntegrationObjectType.RECEIVER_AGREEMENT, organizationId, batchMode);
    }

    /**
     * Resolves the receivers of a wildcard receiver ICO from its linked Receiver Agreements,
     * returns the agreements that provide a channel for a resolved receiver.
     * <p>
     * Each wildcard receiver block of the ICO is rewritten into concrete receiver blocks and an
     * {@code OutboundProcessing} is built from the channel defined in the linked Receiver Agreement
     * of that receiver and interface. A receiver without a linked Receiver Agreement is left
     * without an adapter.
     *
     * @param integratedConfiguration Wildcard receiver ICO.
     * @param linkedReceiverAgreements Receiver Agreements linked to the ICO.
     * @param migrationLogData Migration log data.
     * @param icoTitle ICO title.
     * @return Linked Receiver Agreements that provide a channel for a resolved receiver.
     */
    public List<IntegrationObject> applyReceiverAgreements(IntegratedConfiguration750 integratedConfiguration,
                                                           List<IntegrationObject> linkedReceiverAgreements,
                                                           MigrationLogData migrationLogData,
                                                           String icoTitle) {
        // Must run before the wildcard blocks are replaced, because the replacement creates blocks
        // only for receivers in this set.
        Set<CommunicationComponentID> concreteReceivers = collectConcreteReceivers(
            integratedConfiguration, linkedReceiverAgreements, migrationLogData, icoTitle);

        // An empty set means the ICO's rules gave no receiver, and no linked agreement added one
        // either.
        if (concreteReceivers.isEmpty()) {
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.WARNING,
                MigrationLogStage.RECEIVER_PROCESSING_HANDLING,
                String.format(
                    "The receiver of ICO '%s' is a wildcard (*) and the ICO determines its receivers at runtime, so the receivers can only be taken from the Receiver Agreements linked to the ICO. " +
                        "No linked Receiver Agreement with a receiver channel was found, so the IFlow is generated without receivers. " +
                        "Check the Receiver Agreements of this interface in PI, synchronize the PI agent and run Check again.",
                    icoTitle
                ),
                icoTitle
            );

            // With an empty set, no concrete block is created, so every wildcard block is simply
            // dropped from the ICO; blocks with concrete receivers stay.
            replaceWildcardReceiverInterfaces(integratedConfiguration, concreteReceivers);
            return Collections.emptyList();
        }

        // Only the newly created blocks are returned; blocks that already had a concrete receiver
        // keep whatever OutboundProcessing they had and are not processed below.
        List<ReceiverInterfaces> concreteReceiverInterfacesList = replaceWildcardReceiverInterfaces(
            integratedConfiguration, concreteReceivers
        );

        // Index of agreements by receiver, interface name and namespace, built so each lookup
        // below is one map access instead of a list scan.
        Map<ReceiverInterfaceKey, IntegrationObject> receiverInterfaceKeyToReceiverAgreement = new HashMap<>();
        for (IntegrationObject receiverAgreement : linkedReceiverAgreements) {
            MessageHeaderID header = receiverAgreement.getConcreteObjectData(ProIntegrationObjectData.class).getHeader();
            // putIfAbsent keeps the first agreement in list order when two agreements share the
            // same receiver and interface; later duplicates are never applied.
            receiverInterfaceKeyToReceiverAgreement.putIfAbsent(
                new ReceiverInterfaceKey(receiverOf(receiverAgreement), header.getInterfaceName(), header.getInterfaceNamespace()),
                receiverAgreement
            );
        }

        // A LinkedHashSet, so an agreement that serves several interfaces of one receiver is
        // reported and returned once, in the order it was first applied.
        Set<IntegrationObject> appliedReceiverAgreements = new LinkedHashSet<>();
        for (ReceiverInterfaces receiverInterfaces : concreteReceiverInterfacesList) {
            CommunicationComponentID receiver = receiverInterfaces.getReceiver();
            // Interfaces are made distinct first, so an interface that appears in several
            // interface rules of a block gets a single OutboundProcessing.
            for (DesignObjectID receiverInterface : collectDistinctInterfaces(receiverInterfaces)) {
                // Skips pairs that already have an OutboundProcessing, for example one cloned from
                // the ICO's own configuration, so no duplicate entry is added.
                if (hasOutboundProcessing(integratedConfiguration, receiver, receiverInterface)) {
                    continue;
                }
                // The key uses only name and namespace of the interface, so an agreement matches
                // regardless of the interface's software component version.
                IntegrationObject receiverAgreement = receiverInterfaceKeyToReceiverAgreement.get(
                    new ReceiverInterfaceKey(receiver, receiverInterface.getName(), receiverInterface.getNamespace())
                );
                // No agreement for this receiver and interface: the receiver block stays, but it
                // gets no OutboundProcessing and therefore no adapter.
                if (receiverAgreement == null) {
                    MigrationLogger.addMessage(
                        migrationLogData,
                        MigrationLogType.WARNING,
                        MigrationLogStage.RECEIVER_PROCESSING_HANDLING,
                        String.format(
                            "The receiver of ICO '%s' is a wildcard (*), so the ICO has no receiver channels of its own: the channel of every receiver is defined in a Receiver Agreement. " +
                                "No linked Receiver Agreement was found for receiver '%s' and interface '%s', so this receiver is migrated without a receiver adapter. " +
                                "Check the Receiver Agreements in PI, synchronize the PI agent and run Check again.",
                            icoTitle, receiver, receiverInterface.getName()
                        ),
                        icoTitle
                    );
                    continue;
                }
                // The OutboundProcessing is appended to the ICO's live list, so a later
                // hasOutboundProcessing check in this loop also sees it.
                integratedConfiguration.getOutboundProcessing().add(
                    buildOutboundProcessing(receiver, receiverInterface, receiverAgreement)
                );
                appliedReceiverAgreements.add(receiverAgreement);
            }
        }

        // The info message is written only when at least one agreement was used; when every lookup
        // failed, only the per-receiver warnings remain.
        if (!appliedReceiverAgreements.isEmpty()) {
            List<String> appliedReceiverAgreementTitles = new ArrayList<>();
            for (IntegrationObject receiverAgreement : appliedReceiverAgreements) {
                appliedReceiverAgreementTitles.add(receiverAgreement.getTitle());
            }
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.INFO,
                MigrationLogStage.RECEIVER_PROCESSING_HANDLING,
                String.format(
                    "The receiver of ICO '%s' is a wildcard (*), so the receiver channels are taken from the linked Receiver Agreements: %s.",
                    icoTitle, String.join(", ", appliedReceiverAgreementTitles)
                ),
                icoTitle
            );
        }

        // Copies the set into a new list, which keeps the order in which agreements were first
        // applied.
        return new ArrayList<>(appliedReceiverAgreements);
    }

    /**
     * Collects the distinct concrete receivers of the ICO: the receivers of the ICO's
     * {@code ReceiverDeterminationRule}s and the receiver used when no receiver is found.
     * <p>
     * If the ICO has dynamic or external receiver rules, its receivers are determined at runtime,
     * so the receiver of every linked Receiver Agreement is added too. Otherwise a linked Receiver
     * Agreement whose receiver is not among the collected receivers is only logged.
     */
    private Set<CommunicationComponentID> collectConcreteReceivers(IntegratedConfiguration750 integratedConfiguration,
                                                                   List<IntegrationObject> linkedReceiverAgreements,
                                                                   MigrationLogData migrationLogData,
                                                                   String icoTitle) {
        // Insertion order is kept, so the created receiver blocks follow the order of the rules,
        // then the no-receiver receiver, then the agreements.
        Set<CommunicationComponentID> concreteReceivers = new LinkedHashSet<>();
        Receivers750 receivers = integratedConfiguration.getReceivers();
        boolean receiversDeterminedAtRuntime = false;

        // With no Receivers750 section, no rule receivers are collected and the flag stays false,
        // so every linked agreement is only logged as unused.
        if (receivers != null) {
            for (ReceiverDeterminationRule receiverRule : receivers.getReceiverRule()) {
                // Every receiver of every rule is added; a receiver named in several rules is kept
                // once because the target is a set.
                receiverRule.getReceiver().forEach(communicationPartner -> concreteReceivers.add(
                    IntegratedConfiguration750ToIntegratedConfigurationMapper.communicationPartnerExtractorToCommunicationComponentId(
                        communicationPartner
                    )
                ));
            }
            // The fallback receiver used when no rule matches is also a real target, so it gets a
            // block and can take a channel from an agreement.
            if (receivers.getNoReceiverReceiver() != null) {
                concreteReceivers.add(IntegratedConfiguration750ToIntegratedConfigurationMapper.communicationPartnerExtractorToCommunicationComponentId(
                    receivers.getNoReceiverReceiver()
                ));
            }
            // Any dynamic or external rule means the receivers are only known at runtime, so the
            // linked agreements become the source of receivers.
            receiversDeterminedAtRuntime = CollectionUtils.isNotEmpty(receivers.getDynamicReceiverRule())
                || CollectionUtils.isNotEmpty(receivers.getExternalReceiverRule());
        }

        // Each agreement's receiver is built from its message header, using only the party and
        // component.
        for (IntegrationObject receiverAgreement : linkedReceiverAgreements) {
            CommunicationComponentID receiver = receiverOf(receiverAgreement);
            // In runtime mode every agreement receiver is accepted. Example: rules yield {A}, a
            // dynamic rule exists, and the agreements name A and B, so the set becomes {A, B}.
            if (receiversDeterminedAtRuntime) {
                concreteReceivers.add(receiver);
            } else if (!concreteReceivers.contains(receiver)) {
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.INFO,
                    MigrationLogStage.RECEIVER_PROCESSING_HANDLING,
                    String.format(
                        "Receiver Agreement '%s' is linked to the wildcard receiver ICO '%s', but its receiver '%s' is not a receiver of the ICO's receiver rules, so the agreement is not used.",
                        receiverAgreement.getTitle(), icoTitle, receiver
                    ),
                    icoTitle
                );
            }
        }

        // The set may still be empty when there are no rules and no runtime flag, or when there
        // are no agreements.
        return concreteReceivers;
    }

    /**
     * Replaces the wildcard receiver block(s) with concrete receiver blocks and keeps the concrete
     * receiver blocks of the ICO. No wildcard receiver block remains in the ICO after the
     * replacement.
     *
     * @return Receiver blocks created from the wildcard receiver block(s).
     */
    private List<ReceiverInterfaces> replaceWildcardReceiverInterfaces(IntegratedConfiguration750 integratedConfiguration,
                                                                       Set<CommunicationComponentID> concreteReceivers) {
        // This is the ICO's own list, which is rebuilt in place at the end so callers holding the
        // ICO see the new blocks.
        List<ReceiverInterfaces> receiverInterfacesList = integratedConfiguration.getReceiverInterfaces();
        // Seeded with receivers that already have a concrete block, so a wildcard never creates a
        // second block for them.
        Set<CommunicationComponentID> receiversWithOwnBlock = new HashSet<>();
        for (ReceiverInterfaces receiverInterfaces : receiverInterfacesList) {
            if (!isWildcardReceiver(receiverInterfaces.getReceiver())) {
                receiversWithOwnBlock.add(receiverInterfaces.getReceiver());
            }
        }

        List<ReceiverInterfaces> newReceiverInterfacesList = new ArrayList<>();
        List<ReceiverInterfaces> createdReceiverInterfacesList = new ArrayList<>();

        // One pass keeps the original order: concrete blocks stay where they were, and each
        // wildcard block is replaced in place by its expansions.
        for (ReceiverInterfaces receiverInterfaces : receiverInterfacesList) {
            if (!isWildcardReceiver(receiverInterfaces.getReceiver())) {
                newReceiverInterfacesList.add(receiverInterfaces);
                continue;
            }
            // Example: a wildcard block with party '*' and component 'BC_A' and receivers
            // {(P1,BC_A),(P1,BC_B)} gives one block, for (P1,BC_A).
            for (CommunicationComponentID receiver : concreteReceivers) {
                if (!matchesWildcardReceiver(receiverInterfaces.getReceiver(), receiver)) {
                    continue;
                }
                // Set.add returns false when the receiver is already present, which covers both
                // receivers that have their own block and receivers expanded by an earlier
                // wildcard block; the first wildcard block wins.
                if (!receiversWithOwnBlock.add(receiver)) {
                    continue;
                }
                // A deep copy made through serialization, so each concrete block owns its own
                // interface rules and changing one does not change another.
                ReceiverInterfaces concreteReceiverInterfaces = SerializationUtils.clone(receiverInterfaces);
                // The new receiver is rebuilt with only party and component, which is the same
                // shape that receiverOf uses for lookups.
                concreteReceiverInterfaces.setReceiver(
                    CommunicationComponentID.builder()
                        .partyID(receiver.getPartyID())
                        .componentID(receiver.getComponentID())
                        .build()
                );
                newReceiverInterfacesList.add(concreteReceiverInterfaces);
                createdReceiverInterfacesList.add(concreteReceiverInterfaces);
            }
        }

        // Clear and refill instead of replacing the list, because the ICO's list object is kept
        // and only its content changes.
        receiverInterfacesList.clear();
        receiverInterfacesList.addAll(newReceiverInterfacesList);
        return createdReceiverInterfacesList;
    }

    /**
     * Builds the outbound entry that links a resolved receiver and interface to the channel of the
     * agreement. It copies the interface's name, namespace and software component version, and the
     * channel's party, component and channel ID, into new objects, so the ICO does not share these
     * objects with the agreement.
     */
    private static OutboundProcessing buildOutboundProcessing(CommunicationComponentID receiver,
                                                              DesignObjectID receiverInterface,
                                                              IntegrationObject receiverAgreement) {
        OutboundProcessing outboundProcessing = new OutboundProcessing();
        outboundProcessing.setReceiver(receiver);
        outboundProcessing.setReceiverInterface(
            DesignObjectID.builder()
                .name(receiverInterface.getName())
                .namespace(receiverInterface.getNamespace())
                .softwareComponentVersionID(receiverInterface.getSoftwareComponentVersionID())
                .build()
        );
        // Only one channel is taken from the agreement; see getReceiverChannel for which one.
        ChannelInfo receiverAgreementChannel = getReceiverChannel(receiverAgreement);
        CommunicationChannelID channelID = receiverAgreementChannel.getChannelID();
        outboundProcessing.setCommunicationChannel(
            CommunicationChannelID.builder()
                .partyID(channelID.getPartyID())
                .componentID(channelID.getComponentID())
                .channelID(channelID.getChannelID())
                .build()
        );
        return outboundProcessing;
    }

    /**
     * Linear scan over the ICO's outbound list, comparing receiver and interface by equals. A
     * match on both means the pair is already configured.
     */
    private static boolean hasOutboundProcessing(IntegratedConfiguration750 integratedConfiguration,
                                                 CommunicationComponentID receiver,
                                                 DesignObjectID receiverInterface) {
        for (OutboundProcessing outboundProcessing : integratedConfiguration.getOutboundProcessing()) {
            if (receiver.equals(outboundProcessing.getReceiver())
                && receiverInterface.equals(outboundProcessing.getReceiverInterface())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the distinct interfaces of all receiver interface rules of a receiver block.
     */
    private static Set<DesignObjectID> collectDistinctInterfaces(ReceiverInterfaces receiverInterfaces) {
        // A LinkedHashSet, so duplicates across interface rules are dropped while the first-seen
        // order is kept.
        Set<DesignObjectID> receiverInterfacesSet = new LinkedHashSet<>();
        for (IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule : receiverInterfaces.getReceiverInterfaceRule()) {
            receiverInterfacesSet.addAll(receiverInterfaceRule.getInterface());
        }
        return receiverInterfacesSet;
    }

    /**
     * A block counts as wildcard when either the party or the component is '*'. A null receiver is
     * treated as concrete and kept unchanged.
     */
    private static boolean isWildcardReceiver(CommunicationComponentID receiver) {
        return receiver != null && ("*".equals(receiver.getPartyID()) || "*".equals(receiver.getComponentID()));
    }

    /**
     * Checks whether a wildcard receiver matches a resolved receiver: the wildcard ('*') part
     * accepts any value, any other part has to be equal to the part of the resolved receiver.
     */
    private static boolean matchesWildcardReceiver(CommunicationComponentID wildcardReceiver,
                                                   CommunicationComponentID receiver) {
        // Both parts must match. Example: wildcard (P1, '*') accepts (P1, BC_X) but rejects (P2,
        // BC_X).
        return matchesReceiverPart(wildcardReceiver.getPartyID(), receiver.getPartyID())
            && matchesReceiverPart(wildcardReceiver.getComponentID(), receiver.getComponentID());
    }

    /**
     * A non-wildcard part is compared after DirectoryObjectsUtil.normalize on both sides, and
     * Objects.equals also accepts two null results.
     */
    private static boolean matchesReceiverPart(String wildcardReceiverPart, String receiverPart) {
        return "*".equals(wildcardReceiverPart)
            || Objects.equals(DirectoryObjectsUtil.normalize(wildcardReceiverPart), DirectoryObjectsUtil.normalize(receiverPart));
    }

    /**
     * Reads the receiver from the agreement's message header; used both for collecting receivers
     * and for building lookup keys, so both sides match in shape.
     */
    private static CommunicationComponentID receiverOf(IntegrationObject receiverAgreement) {
        MessageHeaderID header = receiverAgreement.getConcreteObjectData(ProIntegrationObjectData.class).getHeader();
        return CommunicationComponentID.builder()
            .partyID(header.getReceiverPartyID())
            .componentID(header.getReceiverComponentID())
            .build();
    }

    /**
     * Reads the receiver channels from the agreement's deserialized additional data.
     */
    private static ChannelInfo getReceiverChannel(IntegrationObject receiverAgreement) {
        Set<ChannelInfo> receiverChannels = receiverAgreement
            .getConcreteObjectData(ProIntegrationObjectData.class)
            .getDeserializedAdditionalData()
            .getReceiverChannels();
        // An absent or empty channel set yields null.
        if (CollectionUtils.isEmpty(receiverChannels)) {
            return null;
        }
        // Returns the first element from the set's iterator; with more than one channel, which one
        // comes first depends on the set implementation.
        return receiverChannels.iterator().next();
    }

    /**
     * Lookup key for agreements; record equality combines the receiver's equals with the exact
     * interface name and namespace strings.
     */
    private record ReceiverInterfaceKey(CommunicationComponentID receiver, String interfaceName, String interfaceNamespace) {
    }
}
