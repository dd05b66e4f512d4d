package com.garravan.irt.devops.pitocpimigration;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.InboundProcessing;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.devops.pitocpimigration.conversion.ChannelData;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.dto.response.SenderAgreementOption;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.SerializationUtils;
import org.springframework.stereotype.Service;

import static com.garravan.irt.common.model.enumeration.IntegrationObjectType.SENDER_AGREEMENT;
import static com.garravan.irt.devops.pitocpimigration.dto.ProfileType.PIPELINE_ALL;
import static com.garravan.irt.devops.pitocpimigration.dto.ProfileType.PIPELINE_INBOUND;
import static com.garravan.irt.devops.pitocpimigration.dto.ProfileType.PIPELINE_INBOUND_CONVERSION;
import static com.garravan.irt.devops.pitocpimigration.dto.ProfileType.PIPELINE_OUTBOUND;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * Handling of the wildcard sender ("*") of the sender ICO: its sender channel is defined
 * in the sender agreements of the same interface, not in the ICO itself. Knows which linked sender
 * agreement of an ICO is used during migration, the default one and the one chosen by the user.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class WildcardSenderIcoService {

    private final LinkedAgreementSearchService linkedAgreementSearchService;
    private final MigrationUtilsService migrationUtilsService;

    /**
     * Resolves which sender agreements of the ICO are used during migration and logs all the
     * decisions (warnings/info for the user) for the current sender ICO.
     */
    public SenderAgreementResolution resolveSenderAgreements(IntegrationObject wildcardSenderIco,
                                                             MigrationOptions migrationOptions,
                                                             Map<CommunicationChannelID, ChannelData> channelsMap,
                                                             MigrationLogData migrationLogData,
                                                             String organizationId,
                                                             boolean batchMode) {
        ProIntegrationObjectData icoData = wildcardSenderIco.getConcreteObjectData(ProIntegrationObjectData.class);
        if (PIPELINE_OUTBOUND.equals(migrationOptions.getProfileType())) {
            // A Pipeline Outbound IFlow has a ProcessDirect sender, so it does not need a linked
            // sender agreement and serves every sender of the ICO
            logNoSenderAgreementNeededForPipelineOutbound(migrationLogData, icoData.getTitle());
            // The stored agreement id is cleared so that no earlier choice is applied to an IFlow
            // that takes no sender agreement.
            migrationOptions.setSenderAgreementId(null);
            return SenderAgreementResolution.NONE;
        }

        List<IntegrationObject> linkedSenderAgreements = findLinkedSenderAgreements(
                wildcardSenderIco, organizationId, batchMode
        );

        // The profile decides the default agreement: Pipeline All shares one conversion built from
        // the first linked agreement, all other profiles use the user's choice or the first linked
        // one.
        IntegrationObject defaultSenderAgreement = PIPELINE_ALL.equals(migrationOptions.getProfileType())
                // the pipeline IFlows are shared by every sender, so no sender agreement is chosen
                // by the user and the default sender agreement is the first linked one
                ? resolveForPipelineAll(linkedSenderAgreements, migrationOptions, channelsMap, migrationLogData,
                        icoData.getTitle())
                : resolveForSingleIflow(linkedSenderAgreements, migrationOptions, channelsMap, migrationLogData,
                        icoData);

        return new SenderAgreementResolution(
                linkedSenderAgreements, toSenderAgreementOptions(linkedSenderAgreements), defaultSenderAgreement
        );
    }

    public List<IntegrationObject> findLinkedSenderAgreements(IntegrationObject wildcardSenderIco,
                                                              String organizationId,
                                                              boolean batchMode) {
        return linkedAgreementSearchService.findLinkedAgreementsWithChannel(
                wildcardSenderIco, SENDER_AGREEMENT, organizationId, batchMode
        );
    }

    /**
     * Convert important fields from sender agreements necessary for migration to SenderAgreementOption DTO.
     * @param senderAgreements sender agreements of sender ICO
     * @return list of SenderAgreementOption DTOs
     */
    public List<SenderAgreementOption> toSenderAgreementOptions(List<IntegrationObject> senderAgreements) {
        List<SenderAgreementOption> options = new ArrayList<>();
        // Each agreement must carry a sender channel in its additional data; the search only
        // returns agreements with a channel.
        for (IntegrationObject senderAgreement : senderAgreements) {
            MessageHeaderID header = senderAgreement.getConcreteObjectData(ProIntegrationObjectData.class).getHeader();
            ChannelInfo senderChannel = getSenderChannel(senderAgreement);
            options.add(new SenderAgreementOption(
                    senderAgreement.getId(),
                    senderAgreement.getTitle(),
                    header.getSenderPartyID(),
                    header.getSenderComponentID(),
                    senderChannel.getChannelID().toString(),
                    senderChannel.getAdapterType()
            ));
        }
        return options;
    }

    /**
     * Selects the sender agreement used during migration: the agreement requested by the user (if it is
     * still linked to the ICO) or the first linked sender agreement by default.
     *
     * @param linkedSenderAgreements sender agreements linked to the ICO with a supported sender channel
     * @param requestedSenderAgreementId optional sender agreement chosen by the user
     * @param migrationLogData log data of the current ICO migration
     * @param icoTitle title of the migrated sender ICO
     * @return selected sender agreement, or null when there is no linked sender agreement with a channel
     */
    public IntegrationObject selectSenderAgreement(List<IntegrationObject> linkedSenderAgreements,
                                                   String requestedSenderAgreementId,
                                                   MigrationLogData migrationLogData,
                                                   String icoTitle) {
        // With no linked agreement the caller gets null and the IFlow is built without a sender
        // adapter.
        if (linkedSenderAgreements.isEmpty()) {
            logNoLinkedSenderAgreement(migrationLogData, icoTitle);
            return null;
        }

        // A blank requested id counts as no choice and falls through to the first agreement
        // without the stale-choice warning.
        if (isNotBlank(requestedSenderAgreementId)) {
            for (IntegrationObject senderAgreement : linkedSenderAgreements) {
                if (requestedSenderAgreementId.equals(senderAgreement.getId())) {
                    return senderAgreement;
                }
            }

            // The requested id is no longer among the linked agreements, so the first one is used
            // and the user is told why.
            MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.SENDER_PROCESSING_HANDLING,
                    String.format(
                            "The Sender Agreement chosen before (id %s) is not linked to the wildcard sender ICO '%s' " +
                                    "anymore, it was deleted or re-linked by synchronization. " +
                                    "The first linked Sender Agreement is used instead.",
                            requestedSenderAgreementId, icoTitle
                    ),
                    icoTitle
            );
        }

        // The first linked agreement is the default; the order of the search result therefore
        // decides which channel is migrated.
        IntegrationObject firstSenderAgreement = linkedSenderAgreements.get(0);
        // With exactly one linked agreement there is no alternative to mention, so no warning is
        // logged.
        if (linkedSenderAgreements.size() > 1) {
            MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.SENDER_PROCESSING_HANDLING,
                    String.format(
                            "The sender of ICO '%s' is a wildcard (*) and %d linked Sender Agreements were found. " +
                                    "The sender channel of Sender Agreement '%s' is migrated. " +
                                    "To migrate the channel of another agreement, select it in the 'Sender Agreement' " +
                                    "field and run Check again.",
                            icoTitle, linkedSenderAgreements.size(), firstSenderAgreement.getTitle()
                    ),
                    icoTitle
            );
        }
        return firstSenderAgreement;
    }

    /**
     * Warns the user when the several linked sender agreements convert incoming messages of this sender
     * differently. The generated conversion is then built from the used agreement only and may need
     * manual adjustment.
     */
    public void warnWhenSenderChannelsConvertDifferently(List<IntegrationObject> linkedSenderAgreements,
                                                         IntegrationObject usedSenderAgreement,
                                                         Map<CommunicationChannelID, ChannelData> channelsMap,
                                                         MigrationLogData migrationLogData,
                                                         String icoTitle) {
        // A single agreement has nothing to compare against.
        if (linkedSenderAgreements.size() < 2) {
            return;
        }

        ChannelConversionFingerprint usedFingerprint = ChannelConversionFingerprint.of(
                getSenderChannelData(usedSenderAgreement, channelsMap).getCommunicationChannel()
        );

        List<String> differingAgreements = new ArrayList<>();
        for (IntegrationObject senderAgreement : linkedSenderAgreements) {
            // Agreements are compared by id, so the used agreement is skipped and is never
            // reported as differing from itself.
            if (senderAgreement.getId().equals(usedSenderAgreement.getId())) {
                continue;
            }
            ChannelConversionFingerprint fingerprint = ChannelConversionFingerprint.of(
                    getSenderChannelData(senderAgreement, channelsMap).getCommunicationChannel()
            );
            List<String> differences = usedFingerprint.describeDifferences(fingerprint);
            // Only agreements whose conversion really differs are listed; when all match, no
            // warning is written.
            if (!differences.isEmpty()) {
                differingAgreements.add(String.format(
                        "'%s' (%s)", senderAgreement.getTitle(), String.join(", ", differences)
                ));
            }
        }

        if (differingAgreements.isEmpty()) {
            return;
        }

        MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.WARNING,
                MigrationLogStage.SENDER_PROCESSING_HANDLING,
                String.format(
                        "The sender of ICO '%s' is a wildcard (*) and the sender channels of its linked Sender " +
                                "Agreements do not convert messages the same way. " +
                                "The inbound conversion is built from the channel of Sender Agreement '%s'. " +
                                "The channel of %s differs, so messages of that sender may need " +
                                "another conversion: adjust the generated inbound conversion manually " +
                                "or migrate that sender separately.",
                        icoTitle, usedSenderAgreement.getTitle(), String.join("; ", differingAgreements)
                ),
                icoTitle
        );
    }

    /**
     * Selects the sender agreement used for generation of the inbound conversion IFlow which is shared
     * between the inbound processing IFlows created per sender agreement. The conversion IFlow uses
     * the channel of the first linked sender agreement.
     *
     * @param linkedSenderAgreements sender agreements linked to the ICO with a supported sender channel
     * @param migrationLogData log data of the current ICO migration
     * @param icoTitle title of the migrated sender ICO
     * @return selected sender agreement, or null when there is no linked sender agreement with a channel
     */
    public IntegrationObject selectSenderAgreementForSharedPipelineIflows(List<IntegrationObject> linkedSenderAgreements,
                                                                          MigrationLogData migrationLogData,
                                                                          String icoTitle) {
        if (linkedSenderAgreements.isEmpty()) {
            logNoLinkedSenderAgreement(migrationLogData, icoTitle);
            return null;
        }

        // Shared pipeline IFlows never take a user choice: the conversion always comes from the
        // first linked agreement.
        IntegrationObject firstSenderAgreement = linkedSenderAgreements.get(0);
        if (linkedSenderAgreements.size() > 1) {
            // This is logged as info rather than a warning because several agreements are expected
            // here; each gets its own inbound processing IFlow.
            MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.INFO,
                    MigrationLogStage.SENDER_PROCESSING_HANDLING,
                    String.format(
                            "The sender of ICO '%s' is a wildcard (*) and %d linked Sender Agreements were found. " +
                                    "One inbound processing IFlow is created per Sender Agreement. " +
                                    "The inbound conversion IFlow is built from the sender channel of Sender " +
                                    "Agreement '%s'.",
                            icoTitle, linkedSenderAgreements.size(), firstSenderAgreement.getTitle()
                    ),
                    icoTitle
            );
        }
        return firstSenderAgreement;
    }

    /**
     * Copies the integrated configuration and applies the sender agreement of the IFlow to the copy.
     *
     * @param channelsMap Map with ChannelData
     * @param integratedConfiguration IntegratedConfiguration750 which is copied, it stays unchanged
     * @return IntegratedConfiguration for target system
     */
    public IntegratedConfiguration750 prepareIntegratedConfigurationForIflow(
            Map<CommunicationChannelID, ChannelData> channelsMap,
            IntegratedConfiguration750 integratedConfiguration,
            MigrationOptions iflowMigrationOptions,
            Map<String, IntegrationObject> senderAgreementIdToSenderAgreement,
            IntegrationObject defaultSenderAgreement
    ) {
        // The clone is taken first so that each IFlow gets its own copy; applying a sender
        // agreement mutates the header and inbound processing in place, so working on the shared
        // configuration would leak one IFlow's sender into the next.
        IntegratedConfiguration750 integratedConfigurationForIflow = SerializationUtils.clone(integratedConfiguration);

        IntegrationObject senderAgreement = defaultSenderAgreement;
        // The requested agreement id is honoured only for Pipeline Inbound IFlows, one of which is
        // created per sender agreement; every other profile keeps the default agreement even when
        // an id is set.
        if (iflowMigrationOptions != null && PIPELINE_INBOUND.equals(iflowMigrationOptions.getProfileType()) &&
                iflowMigrationOptions.getSenderAgreementId() != null) {
            senderAgreement = senderAgreementIdToSenderAgreement.get(iflowMigrationOptions.getSenderAgreementId());
            if (senderAgreement == null) {
                // A missing id here means the agreement list changed after Check stored the id, so
                // the generation stops instead of silently falling back to the default agreement.
                throw new ApplicationException(
                        String.format(
                                "Sender Agreement (id %s) is not linked to the ICO anymore. Please run Check again",
                                iflowMigrationOptions.getSenderAgreementId()
                        )
                );
            }
        }

        ProfileType iflowProfileType = iflowMigrationOptions != null ? iflowMigrationOptions.getProfileType() : null;
        // Pipeline Outbound IFlows receive their messages through ProcessDirect and never get a
        // sender channel or sender header, even when a default agreement is passed in.
        if (senderAgreement != null && !PIPELINE_OUTBOUND.equals(iflowProfileType)) {
            // A conversion IFlow takes the channel only, so its header keeps the wildcard sender.
            if (PIPELINE_INBOUND_CONVERSION.equals(iflowProfileType)) {
                // conversion IFlows take over only the sender channel, not the sender agreement header
                applySenderChannel(integratedConfigurationForIflow, channelsMap, senderAgreement);
            } else {
                applySenderAgreement(integratedConfigurationForIflow, channelsMap, senderAgreement);
            }
        }

        return integratedConfigurationForIflow;
    }

    /**
     * Enriches the integratedConfiguration of the created IFlow with the sender channel of the sender agreement
     * and replaces a wildcard sender party and component with the ones of the sender agreement.
     *
     * @param integratedConfiguration Created integrated configuration
     * @param channelsMap Map with all created channel datas
     * @param senderAgreement Sender agreement to apply
     */
    public void applySenderAgreement(IntegratedConfiguration750 integratedConfiguration,
                                     Map<CommunicationChannelID, ChannelData> channelsMap,
                                     IntegrationObject senderAgreement) {
        applySenderChannel(integratedConfiguration, channelsMap, senderAgreement);

        MessageHeaderID integratedConfigurationID = integratedConfiguration.getIntegratedConfigurationID();
        MessageHeaderID senderAgreementHeader = senderAgreement.getConcreteObjectData(ProIntegrationObjectData.class)
                .getHeader();
        // Only a wildcard party or component is replaced; a concrete value in the ICO header
        // always wins over the agreement header.
        if ("*".equals(integratedConfigurationID.getSenderPartyID())) {
            integratedConfigurationID.setSenderPartyID(senderAgreementHeader.getSenderPartyID());
        }
        if ("*".equals(integratedConfigurationID.getSenderComponentID())) {
            integratedConfigurationID.setSenderComponentID(senderAgreementHeader.getSenderComponentID());
        }
    }

    /**
     * Adds the sender channels of all linked sender agreements to the channel map
     * and logs the default sender agreement choice (the first linked one).
     */
    private IntegrationObject resolveForPipelineAll(List<IntegrationObject> linkedSenderAgreements,
                                                    MigrationOptions migrationOptions,
                                                    Map<CommunicationChannelID, ChannelData> channelsMap,
                                                    MigrationLogData migrationLogData,
                                                    String icoTitle) {
        // All sender channels are added up front because each per-agreement IFlow later needs its
        // own channel from the map.
        for (IntegrationObject linkedSenderAgreement : linkedSenderAgreements) {
            migrationUtilsService.addSenderChannelToChannelsMap(
                    channelsMap, linkedSenderAgreement.getConcreteObjectData(ProIntegrationObjectData.class)
            );
        }
        IntegrationObject firstSenderAgreement = selectSenderAgreementForSharedPipelineIflows(
                linkedSenderAgreements, migrationLogData, icoTitle
        );
        // The id is cleared because in Pipeline All every linked agreement gets its own inbound
        // processing IFlow, so a single user choice does not apply.
        migrationOptions.setSenderAgreementId(null);
        if (firstSenderAgreement != null) {
            warnWhenSenderChannelsConvertDifferently(
                    linkedSenderAgreements, firstSenderAgreement, channelsMap, migrationLogData, icoTitle
            );
        }
        return firstSenderAgreement;
    }

    /**
     * Selects the sender agreement of a single IFlow (the requested one or the first linked one)
     * and stores its id in the migration options.
     */
    private IntegrationObject resolveForSingleIflow(List<IntegrationObject> linkedSenderAgreements,
                                                    MigrationOptions migrationOptions,
                                                    Map<CommunicationChannelID, ChannelData> channelsMap,
                                                    MigrationLogData migrationLogData,
                                                    ProIntegrationObjectData icoData) {
        IntegrationObject chosenSenderAgreement = selectSenderAgreement(
                linkedSenderAgreements,
                migrationOptions.getSenderAgreementId(),
                migrationLogData,
                icoData.getTitle()
        );
        // The id stored in the options is overwritten with the agreement actually chosen, which
        // replaces a stale requested id with the first linked agreement, or with null when none is
        // linked.
        migrationOptions.setSenderAgreementId(chosenSenderAgreement != null ? chosenSenderAgreement.getId() : null);
        // Differing channels only matter when a conversion IFlow is generated, since the
        // conversion is built from a single channel.
        if (PIPELINE_INBOUND_CONVERSION.equals(migrationOptions.getProfileType()) && chosenSenderAgreement != null) {
            warnWhenSenderChannelsConvertDifferently(
                    linkedSenderAgreements, chosenSenderAgreement, channelsMap, migrationLogData, icoData.getTitle()
            );
        }
        return chosenSenderAgreement;
    }

    /**
     * Sets the sender channel of the sender agreement as the communication channel of the IFlow.
     */
    private void applySenderChannel(IntegratedConfiguration750 integratedConfiguration,
                                    Map<CommunicationChannelID, ChannelData> channelsMap,
                                    IntegrationObject senderAgreement) {
        ChannelData senderChannelData = getSenderChannelData(senderAgreement, channelsMap);
        InboundProcessing inboundProcessing = integratedConfiguration.getInboundProcessing();
        // The configuration may have no inbound processing yet; one is created so the channel can
        // be attached.
        if (inboundProcessing == null) {
            inboundProcessing = new InboundProcessing();
            integratedConfiguration.setInboundProcessing(inboundProcessing);
        }
        inboundProcessing.setCommunicationChannel(
                senderChannelData.getCommunicationChannel().getCommunicationChannelID()
        );
    }

    private ChannelInfo getSenderChannel(IntegrationObject senderAgreement) {
        return senderAgreement.getConcreteObjectData(ProIntegrationObjectData.class)
                .getDeserializedAdditionalData().getSenderChannel();
    }

    private ChannelData getSenderChannelData(IntegrationObject senderAgreement,
                                             Map<CommunicationChannelID, ChannelData> channelsMap) {
        // The channel map is filled lazily: a sender channel not added yet is added on first
        // lookup, so this method can grow the caller's map.
        ChannelData senderChannelData = channelsMap.get(getSenderChannel(senderAgreement).getChannelID());
        if (senderChannelData == null) {
            senderChannelData = migrationUtilsService.addSenderChannelToChannelsMap(
                    channelsMap, senderAgreement.getConcreteObjectData(ProIntegrationObjectData.class)
            );
        }
        return senderChannelData;
    }

    private void logNoLinkedSenderAgreement(MigrationLogData migrationLogData, String icoTitle) {
        MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.WARNING,
                MigrationLogStage.SENDER_PROCESSING_HANDLING,
                String.format(
                        "The sender of ICO '%s' is a wildcard (*), so the ICO has no sender channel of its own: " +
                                "the channel is defined in a Sender Agreement of the same interface. " +
                                "No linked Sender Agreement with a sender channel was found, " +
                                "so the IFlow is generated without a sender adapter. " +
                                "Check the Sender Agreements of this interface in PI, synchronize the PI agent " +
                                "and run Check again.",
                        icoTitle
                ),
                icoTitle
        );
    }

    private void logNoSenderAgreementNeededForPipelineOutbound(MigrationLogData migrationLogData, String icoTitle) {
        MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.INFO,
                MigrationLogStage.SENDER_PROCESSING_HANDLING,
                String.format(
                        "The sender of ICO '%s' is a wildcard (*). A Pipeline Outbound IFlow receives its messages " +
                                "from the pipeline (ProcessDirect sender) and serves every sender of the ICO, " +
                                "so no Sender Agreement is applied and the sender is named '%s'.",
                        icoTitle, "Wildcard"
                ),
                icoTitle
        );
    }

    /**
     * Result of {@link #resolveSenderAgreements(IntegrationObject, MigrationOptions, Map, MigrationLogData, String,
     * boolean)}.
     */
    public record SenderAgreementResolution(List<IntegrationObject> linkedSenderAgreements,
                                            List<SenderAgreementOption> senderAgreementOptions,
                                            IntegrationObject defaultSenderAgreement) {

        /**
         * Empty result for profiles that use no sender agreement: no options and no default
         * agreement.
         */
        public static final SenderAgreementResolution NONE =
                new SenderAgreementResolution(Collections.emptyList(), Collections.emptyList(), null);
    }
}
