/*
 * Builds and renames the migration flow descriptors for the PIPELINE_ALL profile by splitting one
 * migration request into inbound processing flows, a single inbound conversion flow and one
 * outbound flow per included receiver and interface pair. Inbound processing flows come one per
 * linked sender agreement, or a single one when there are none; existing descriptors are matched
 * by profile type or agreement id and reused, so their names stay unless regenerateNames is
 * called. Each outbound flow gets its own copy of the projection configs with every other receiver
 * and interface excluded. Technical names, displayed names and URLs are all built from a prefix
 * plus sender or receiver and interface names, with a numeric suffix when a service and interface
 * key repeats. All results are written back into the passed request objects; the only other state
 * is a per-call count map that must be incremented before names are built.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.transport.InterfaceProjectionConfig;
import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.dto.request.RegenerateNamesRequest;
import com.garravan.irt.devops.pitocpimigration.dto.response.RegenerateNamesResponse;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.IFlowMigrationData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.InterfaceSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Has no fields, so every call works only on the request objects it is given and mutates them in
 * place.
 */
@Service
public class PipelineAllProfileService {

    /**
     * Replaces the request's inbound list with the processing flows followed by the conversion
     * flow, so the conversion flow is always the last entry; other profile types leave the request
     * untouched.
     */
    public void handlePipelineInboundIflows(MigrationCheckRequest migrationCheckRequest,
                                            List<IntegrationObject> linkedSenderAgreements) {
        MigrationOptions migrationOptions = migrationCheckRequest.getMigrationOptions();

        // Calling equals on the constant means a null profile type simply returns here instead of
        // throwing.
        if (!ProfileType.PIPELINE_ALL.equals(migrationOptions.getProfileType())) {
            return;
        }

        // Both helpers read the request's current inbound list to find reusable entries, so they
        // must run before the list is replaced below.
        List<IFlowMigrationData> inboundProcessingIflows = handlePipelineInboundProcessingIflows(migrationCheckRequest, migrationOptions, linkedSenderAgreements);
        IFlowMigrationData inboundConversionIflow = handlePipelineInboundConversionIflow(migrationCheckRequest, migrationOptions);

        // Copied into a new ArrayList because the processing list can be a
        // Collections.singletonList, where add would throw UnsupportedOperationException.
        List<IFlowMigrationData> inboundIflowMigrationDataList = new ArrayList<>(inboundProcessingIflows);
        inboundIflowMigrationDataList.add(inboundConversionIflow);

        migrationCheckRequest.setInboundIflowMigrationDataList(inboundIflowMigrationDataList);
    }

    /**
     * For each receiver and interface pair, creates a PIPELINE_OUTBOUND flow descriptor if none
     * exists, or refreshes the existing one, giving it projection configs that include only that
     * pair.
     */
    public void distributeProjectionConfigsForPipelineOutboundIflows(MigrationCheckRequest migrationCheckRequest,
                                                                     List<ReceiverSettings> receiverSettingsList) {
        MigrationOptions migrationOptions = migrationCheckRequest.getMigrationOptions();

        if (!ProfileType.PIPELINE_ALL.equals(migrationOptions.getProfileType())) {
            return;
        }

        // Counts how often each "serviceName|shortName" key has been seen so far in iteration
        // order; the name builders read this count to add a suffix, e.g. the second pair with key
        // "Svc|If" yields "Svc_If_2".
        Map<String, Integer> receiverAndInterfaceToCount = new HashMap<>();
        for (ReceiverSettings receiverSettings : receiverSettingsList) {
            for (InterfaceSettings interfaceSettings : receiverSettings.getInterfaceSettingsList()) {
                String key = getReceiverAndInterfaceKey(receiverSettings, interfaceSettings);

                // The count is raised before the exclusion check, so excluded pairs still use up a
                // number and the next included duplicate gets a higher suffix.
                Integer count = receiverAndInterfaceToCount.getOrDefault(key, 0);
                receiverAndInterfaceToCount.put(key, count + 1);

                IFlowMigrationData iFlowMigrationData = interfaceSettings.getIflowMigrationData();
                // A new descriptor is built only when the interface has none and neither the
                // receiver nor the interface is excluded; excluded pairs keep whatever descriptor
                // they already had, unchanged.
                if ((iFlowMigrationData == null) && !(receiverSettings.isExcluded() || interfaceSettings.isExcluded())) {
                    List<ReceiverProjectionConfig> newReceiverProjectionConfigs = copyReceiverProjectionConfigAndExcludeEverythingExceptGivenReceiverAndInterfaceSettings(
                        receiverSettingsList, receiverSettings, interfaceSettings
                    );

                    // Technical name and URL share the technical prefix, while the displayed name
                    // uses the displayed prefix.
                    IFlowMigrationData outboundIFlowMigrationData = new IFlowMigrationData();
                    outboundIFlowMigrationData.setIflowTechnicalName(
                        buildOutboundIflowTechnicalName(receiverAndInterfaceToCount, migrationCheckRequest.getIflowTechnicalNamePrefix(), receiverSettings, interfaceSettings)
                    );
                    outboundIFlowMigrationData.setIflowDisplayedName(
                        buildOutboundIflowDisplayedName(receiverAndInterfaceToCount, migrationCheckRequest.getIflowDisplayedNamePrefix(), receiverSettings, interfaceSettings)
                    );
                    outboundIFlowMigrationData.setUrl(
                        buildOutboundIflowUrl(receiverAndInterfaceToCount, migrationCheckRequest.getIflowTechnicalNamePrefix(), receiverSettings, interfaceSettings)
                    );
                    outboundIFlowMigrationData.setReceiverProjectionConfigs(newReceiverProjectionConfigs);
                    // The outbound descriptor gets its own options object carrying only the file
                    // content conversion mode from the request, not the sender or queue settings.
                    outboundIFlowMigrationData.setMigrationOptions(new MigrationOptions(ProfileType.PIPELINE_OUTBOUND, migrationOptions.getFileContentConversionMode()));

                    interfaceSettings.setIflowMigrationData(outboundIFlowMigrationData);
                } else if ((iFlowMigrationData != null) && !(receiverSettings.isExcluded() || interfaceSettings.isExcluded())) {
                    List<ReceiverProjectionConfig> newReceiverProjectionConfigs = copyReceiverProjectionConfigAndExcludeEverythingExceptGivenReceiverAndInterfaceSettings(
                        receiverSettingsList, receiverSettings, interfaceSettings
                    );
                    iFlowMigrationData.setExcluded(false);
                    iFlowMigrationData.setReceiverProjectionConfigs(newReceiverProjectionConfigs);
                    iFlowMigrationData.getMigrationOptions().setFileContentConversionMode(migrationOptions.getFileContentConversionMode());
                }
            }
        }
    }

    /**
     * Recomputes names (and conversion and outbound URLs) from the request's current prefixes and
     * sender data, mutating the given descriptors and returning the same objects in the response.
     */
    public RegenerateNamesResponse regenerateNames(RegenerateNamesRequest regenerateNamesRequest) {
        List<IFlowMigrationData> inboundIflowMigrationDataList = regenerateNamesRequest.getInboundIflowMigrationDataList();
        for (IFlowMigrationData iFlowMigrationData : inboundIflowMigrationDataList) {
            // Every inbound descriptor needs non-null options and profile type, since switching on
            // a null enum throws NullPointerException; profile types other than the two cases are
            // left as they are.
            switch (iFlowMigrationData.getMigrationOptions().getProfileType()) {
                case PIPELINE_INBOUND:
                    String senderName;
                    // A descriptor tied to a sender agreement rebuilds its name from its own
                    // stored sender name and qualifier, matching how it was first named; one
                    // without an agreement id uses the request's sender name.
                    if (iFlowMigrationData.getMigrationOptions().getSenderAgreementId() != null) {
                        senderName = MigrationUtils.buildQualifiedSenderName(
                            iFlowMigrationData.getMigrationOptions().getSenderName(),
                            iFlowMigrationData.getMigrationOptions().getSenderQualifier()
                        );
                    } else {
                        senderName = regenerateNamesRequest.getSenderName();
                    }
                    iFlowMigrationData.setIflowTechnicalName(
                        buildInboundProcessingIflowTechnicalName(
                            regenerateNamesRequest.getIflowTechnicalNamePrefix(),
                            senderName,
                            regenerateNamesRequest.getSenderInterface()
                        )
                    );
                    iFlowMigrationData.setIflowDisplayedName(
                        buildInboundProcessingIflowDisplayedName(
                            regenerateNamesRequest.getIflowDisplayedNamePrefix(),
                            senderName,
                            regenerateNamesRequest.getSenderInterface()
                        )
                    );
                    break;
                // The conversion flow is always named after the request's sender name, never an
                // agreement-specific one.
                case PIPELINE_INBOUND_CONVERSION:
                    iFlowMigrationData.setIflowTechnicalName(
                        buildInboundConversionIflowTechnicalName(
                            regenerateNamesRequest.getIflowTechnicalNamePrefix(),
                            regenerateNamesRequest.getSenderName(),
                            regenerateNamesRequest.getSenderInterface()
                        )
                    );
                    iFlowMigrationData.setIflowDisplayedName(
                        buildInboundConversionIflowDisplayedName(
                            regenerateNamesRequest.getIflowDisplayedNamePrefix(),
                            regenerateNamesRequest.getSenderName(),
                            regenerateNamesRequest.getSenderInterface()
                        )
                    );
                    iFlowMigrationData.setUrl(
                        buildInboundConversionIflowUrl(
                            regenerateNamesRequest.getIflowTechnicalNamePrefix(),
                            regenerateNamesRequest.getSenderName(),
                            regenerateNamesRequest.getSenderInterface()
                        )
                    );
                    break;
            }
        }

        // Outbound renaming uses a fresh count map in which only pairs that already have a
        // descriptor are counted, so suffixes follow the order of those pairs alone.
        List<IFlowMigrationData> outboundIFlowMigrationDataList = new ArrayList<>();
        Map<String, Integer> receiverAndInterfaceToCount = new HashMap<>();
        for (ReceiverSettings receiverSettings : regenerateNamesRequest.getReceiverSettingsList()) {
            for (InterfaceSettings interfaceSettings : receiverSettings.getInterfaceSettingsList()) {
                IFlowMigrationData iflowMigrationData = interfaceSettings.getIflowMigrationData();
                if (iflowMigrationData == null) {
                    continue;
                }

                String key = getReceiverAndInterfaceKey(receiverSettings, interfaceSettings);

                // Incremented before the builders run, because they read the current count to
                // decide the suffix.
                Integer count = receiverAndInterfaceToCount.getOrDefault(key, 0);
                receiverAndInterfaceToCount.put(key, count + 1);

                iflowMigrationData.setIflowTechnicalName(
                    buildOutboundIflowTechnicalName(receiverAndInterfaceToCount, regenerateNamesRequest.getIflowTechnicalNamePrefix(), receiverSettings, interfaceSettings)
                );
                iflowMigrationData.setIflowDisplayedName(
                    buildOutboundIflowDisplayedName(receiverAndInterfaceToCount, regenerateNamesRequest.getIflowDisplayedNamePrefix(), receiverSettings, interfaceSettings)
                );
                iflowMigrationData.setUrl(
                    buildOutboundIflowUrl(receiverAndInterfaceToCount, regenerateNamesRequest.getIflowTechnicalNamePrefix(), receiverSettings, interfaceSettings)
                );

                // The response's outbound list holds only pairs with a descriptor, in receiver
                // order then interface order.
                outboundIFlowMigrationDataList.add(iflowMigrationData);
            }
        }
        return new RegenerateNamesResponse(inboundIflowMigrationDataList, outboundIFlowMigrationDataList);
    }

    /**
     * Returns the inbound processing descriptors, reusing existing non-conversion entries from the
     * request where possible and creating new ones otherwise.
     */
    private List<IFlowMigrationData> handlePipelineInboundProcessingIflows(MigrationCheckRequest migrationCheckRequest,
                                                                           MigrationOptions migrationOptions,
                                                                           List<IntegrationObject> linkedSenderAgreements) {
        // Collects every entry that is not a conversion flow, including entries whose options are
        // null; those match neither profile check.
        List<IFlowMigrationData> existingInboundProcessingIflows = new ArrayList<>();
        for (IFlowMigrationData iflowMigrationData : migrationCheckRequest.getInboundIflowMigrationDataList()) {
            if (!isInboundConversionIflow(iflowMigrationData)) {
                existingInboundProcessingIflows.add(iflowMigrationData);
            }
        }

        // With no linked sender agreements there is exactly one processing flow: the first
        // existing non-conversion entry, or a new descriptor if the list has none.
        if (CollectionUtils.isEmpty(linkedSenderAgreements)) {
            IFlowMigrationData iflowMigrationData = existingInboundProcessingIflows.isEmpty() ? new IFlowMigrationData() : existingInboundProcessingIflows.get(0);

            // An entry that is not already PIPELINE_INBOUND, such as a new descriptor or one with
            // null options, gets fresh options and generated names; an existing inbound entry
            // keeps its names.
            if (!isInboundProcessingIflow(iflowMigrationData)) {
                iflowMigrationData.setMigrationOptions(new MigrationOptions(ProfileType.PIPELINE_INBOUND));
                iflowMigrationData.setIflowTechnicalName(
                    buildInboundProcessingIflowTechnicalName(
                        migrationCheckRequest.getIflowTechnicalNamePrefix(),
                        migrationOptions.getSenderName(),
                        migrationOptions.getSenderInterface()
                    )
                );
                iflowMigrationData.setIflowDisplayedName(
                    buildInboundProcessingIflowDisplayedName(
                        migrationCheckRequest.getIflowDisplayedNamePrefix(),
                        migrationOptions.getSenderName(),
                        migrationOptions.getSenderInterface()
                    )
                );
            }

            // Agreement id and qualifier are cleared so that regenerateNames later takes the
            // branch that uses the request's sender name for this flow.
            applyInboundProcessingOptions(iflowMigrationData, migrationOptions, migrationOptions.getSenderName());
            iflowMigrationData.getMigrationOptions().setSenderAgreementId(null);
            iflowMigrationData.getMigrationOptions().setSenderQualifier(null);

            return Collections.singletonList(iflowMigrationData);
        } else {
            // Indexes reusable flows by agreement id; if two entries share an id, the later one
            // wins, and entries whose id matches no linked agreement are dropped from the result.
            Map<String, IFlowMigrationData> senderAgreementIdToExistingIflow = new HashMap<>();
            for (IFlowMigrationData iflowMigrationData : existingInboundProcessingIflows) {
                if (isInboundProcessingIflow(iflowMigrationData) && (iflowMigrationData.getMigrationOptions().getSenderAgreementId() != null)) {
                    senderAgreementIdToExistingIflow.put(iflowMigrationData.getMigrationOptions().getSenderAgreementId(), iflowMigrationData);
                }
            }

            List<IFlowMigrationData> inboundProcessingIflows = new ArrayList<>();
            for (IntegrationObject senderAgreement : linkedSenderAgreements) {
                // The sender name is built from the agreement header's party and component IDs,
                // and the qualifier from the whole header, both via MigrationUtils.
                MessageHeaderID senderAgreementHeader = senderAgreement.getConcreteObjectData(ProIntegrationObjectData.class).getHeader();

                String senderName = MigrationUtils.buildSenderName(senderAgreementHeader.getSenderPartyID(), senderAgreementHeader.getSenderComponentID());
                String senderQualifier = MigrationUtils.buildSenderQualifier(senderAgreementHeader);

                IFlowMigrationData iflowMigrationData = senderAgreementIdToExistingIflow.get(senderAgreement.getId());
                // Only new descriptors are named, using the qualified sender name; the unqualified
                // name and the qualifier are stored separately below, so regenerateNames can
                // rebuild the same qualified name.
                if (iflowMigrationData == null) {
                    String qualifiedSenderName = MigrationUtils.buildQualifiedSenderName(senderName, senderQualifier);

                    iflowMigrationData = new IFlowMigrationData();
                    iflowMigrationData.setMigrationOptions(new MigrationOptions(ProfileType.PIPELINE_INBOUND));
                    iflowMigrationData.setIflowTechnicalName(
                        buildInboundProcessingIflowTechnicalName(
                            migrationCheckRequest.getIflowTechnicalNamePrefix(),
                            qualifiedSenderName,
                            migrationOptions.getSenderInterface()
                        )
                    );
                    iflowMigrationData.setIflowDisplayedName(
                        buildInboundProcessingIflowDisplayedName(
                            migrationCheckRequest.getIflowDisplayedNamePrefix(),
                            qualifiedSenderName,
                            migrationOptions.getSenderInterface()
                        )
                    );
                }

                // The plain sender name is stored in the options, not the qualified one used in
                // the flow names.
                applyInboundProcessingOptions(iflowMigrationData, migrationOptions, senderName);
                // Storing the agreement id lets the next run match this descriptor in the lookup
                // map instead of creating a duplicate.
                iflowMigrationData.getMigrationOptions().setSenderAgreementId(senderAgreement.getId());
                iflowMigrationData.getMigrationOptions().setSenderQualifier(senderQualifier);

                inboundProcessingIflows.add(iflowMigrationData);
            }

            return inboundProcessingIflows;
        }
    }


    /**
     * Reuses the first existing conversion descriptor in the inbound list, or creates one; names
     * and URL are only generated for a new descriptor.
     */
    private IFlowMigrationData handlePipelineInboundConversionIflow(MigrationCheckRequest migrationCheckRequest, MigrationOptions migrationOptions) {
        IFlowMigrationData iflowMigrationData = null;
        for (IFlowMigrationData existingIflowMigrationData : migrationCheckRequest.getInboundIflowMigrationDataList()) {
            if (isInboundConversionIflow(existingIflowMigrationData)) {
                iflowMigrationData = existingIflowMigrationData;
                break;
            }
        }

        if (iflowMigrationData == null) {
            iflowMigrationData = new IFlowMigrationData();

            iflowMigrationData.setIflowTechnicalName(buildInboundConversionIflowTechnicalName(migrationCheckRequest, migrationOptions));
            iflowMigrationData.setIflowDisplayedName(buildInboundConversionIflowDisplayedName(migrationCheckRequest, migrationOptions));
            iflowMigrationData.setUrl(buildInboundConversionIflowUrl(migrationCheckRequest, migrationOptions));
            iflowMigrationData.setReceiverProjectionConfigs(Collections.emptyList());
            iflowMigrationData.setMigrationOptions(new MigrationOptions(ProfileType.PIPELINE_INBOUND_CONVERSION));
        }

        // Sender name, interface and conversion mode are refreshed from the request options on
        // every call, whether the descriptor is new or reused.
        iflowMigrationData.setReceiverProjectionConfigs(Collections.emptyList());
        iflowMigrationData.getMigrationOptions().setSenderName(migrationOptions.getSenderName());
        iflowMigrationData.getMigrationOptions().setSenderInterface(migrationOptions.getSenderInterface());
        iflowMigrationData.getMigrationOptions().setFileContentConversionMode(migrationOptions.getFileContentConversionMode());

        return iflowMigrationData;
    }

    /**
     * Copies the per-run inbound settings from the request options onto the descriptor; its
     * options must already be non-null, which both callers ensure before calling.
     */
    private void applyInboundProcessingOptions(IFlowMigrationData iflowMigrationData, MigrationOptions migrationOptions, String senderName) {
        iflowMigrationData.setReceiverProjectionConfigs(Collections.emptyList());
        iflowMigrationData.getMigrationOptions().setSenderName(senderName);
        iflowMigrationData.getMigrationOptions().setSenderInterface(migrationOptions.getSenderInterface());
        iflowMigrationData.getMigrationOptions().setPartnerId(migrationOptions.getPartnerId());
        iflowMigrationData.getMigrationOptions().setFileContentConversionMode(migrationOptions.getFileContentConversionMode());
        iflowMigrationData.getMigrationOptions().setXsltMode(migrationOptions.getXsltMode());
        iflowMigrationData.getMigrationOptions().setInboundProcessingQueueName(migrationOptions.getInboundProcessingQueueName());
    }

    /**
     * Null-safe: a descriptor without options is never treated as an inbound processing flow.
     */
    private static boolean isInboundProcessingIflow(IFlowMigrationData iflowMigrationData) {
        return (iflowMigrationData.getMigrationOptions() != null) && ProfileType.PIPELINE_INBOUND.equals(iflowMigrationData.getMigrationOptions().getProfileType());
    }

    private static boolean isInboundConversionIflow(IFlowMigrationData iflowMigrationData) {
        return (iflowMigrationData.getMigrationOptions() != null) && ProfileType.PIPELINE_INBOUND_CONVERSION.equals(iflowMigrationData.getMigrationOptions().getProfileType());
    }

    private String buildInboundConversionIflowTechnicalName(MigrationCheckRequest migrationCheckRequest, MigrationOptions migrationOptions) {
        return buildInboundConversionIflowTechnicalName(
            migrationCheckRequest.getIflowTechnicalNamePrefix(),
            migrationOptions.getSenderName(),
            migrationOptions.getSenderInterface()
        );
    }

    private String buildInboundConversionIflowDisplayedName(MigrationCheckRequest migrationCheckRequest, MigrationOptions migrationOptions) {
        return buildInboundConversionIflowDisplayedName(
            migrationCheckRequest.getIflowDisplayedNamePrefix(),
            migrationOptions.getSenderName(),
            migrationOptions.getSenderInterface()
        );
    }

    private String buildInboundConversionIflowUrl(MigrationCheckRequest migrationCheckRequest, MigrationOptions migrationOptions) {
        return buildInboundConversionIflowUrl(
            migrationCheckRequest.getIflowTechnicalNamePrefix(),
            migrationOptions.getSenderName(),
            migrationOptions.getSenderInterface()
        );
    }

    /**
     * StringUtils.joinWith renders null elements as empty strings, e.g. prefix "P", sender "S",
     * interface "I" gives "P_S_I_Inbound_Processing", while a null prefix gives
     * "_S_I_Inbound_Processing".
     */
    private String buildInboundProcessingIflowTechnicalName(String iflowTechnicalNamePrefix, String senderName, String senderInterface) {
        String iflowTechnicalName = StringUtils.joinWith("_", iflowTechnicalNamePrefix, senderName, senderInterface);
        return String.format("%s_Inbound_Processing", iflowTechnicalName);
    }

    private String buildInboundProcessingIflowDisplayedName(String iflowDisplayedNamePrefix, String senderName, String senderInterface) {
        String iflowDisplayedName = StringUtils.joinWith(" ", iflowDisplayedNamePrefix, senderName, senderInterface);
        return String.format("%s Inbound Processing", iflowDisplayedName);
    }

    private String buildInboundConversionIflowTechnicalName(String iflowTechnicalNamePrefix, String senderName, String senderInterface) {
        String iflowTechnicalName = StringUtils.joinWith("_", iflowTechnicalNamePrefix, senderName, senderInterface);
        return String.format("%s_Inbound_Conversion", iflowTechnicalName);
    }

    private String buildInboundConversionIflowDisplayedName(String iflowDisplayedNamePrefix, String senderName, String senderInterface) {
        String iflowTechnicalName = StringUtils.joinWith(" ", iflowDisplayedNamePrefix, senderName, senderInterface);
        return String.format("%s Inbound Conversion", iflowTechnicalName);
    }

    /**
     * The leading empty element yields a leading slash, e.g. "/pipeline/P/S/I/inbound-conversion";
     * every dot in the whole path is then turned into an underscore, so sender "a.b" becomes
     * "a_b".
     */
    private String buildInboundConversionIflowUrl(String iflowTechnicalNamePrefix, String senderName, String senderInterface) {
        String name = StringUtils.joinWith("/", "", "pipeline", iflowTechnicalNamePrefix, senderName, senderInterface, "inbound-conversion");
        return name.replace(".", "_");
    }

    /**
     * Reads the current count for the pair's key, so the caller must have incremented it first; a
     * count of 0 or 1 adds no suffix, e.g. the first "Svc|If" pair gives "P_Svc_If" and the second
     * "P_Svc_If_2".
     */
    private String buildOutboundIflowTechnicalName(Map<String, Integer> receiverAndInterfaceToCount,
                                                   String iflowTechnicalNamePrefix,
                                                   ReceiverSettings receiverSettings,
                                                   InterfaceSettings interfaceSettings) {
        String name = StringUtils.joinWith("_", iflowTechnicalNamePrefix, receiverSettings.getServiceName(), interfaceSettings.getShortName());
        Integer integer = receiverAndInterfaceToCount.getOrDefault(getReceiverAndInterfaceKey(receiverSettings, interfaceSettings), 0);
        if (integer > 1) {
            name = name + "_" + integer;
        }
        return name;
    }

    private String buildOutboundIflowDisplayedName(Map<String, Integer> receiverAndInterfaceToCount,
                                                   String iflowDisplayedNamePrefix,
                                                   ReceiverSettings receiverSettings,
                                                   InterfaceSettings interfaceSettings) {
        // Same scheme as the technical name but with spaces, e.g. "P Svc If 2" for the second
        // occurrence.
        String name = StringUtils.joinWith(" ", iflowDisplayedNamePrefix, receiverSettings.getServiceName(), interfaceSettings.getShortName());
        Integer integer = receiverAndInterfaceToCount.getOrDefault(getReceiverAndInterfaceKey(receiverSettings, interfaceSettings), 0);
        if (integer > 1) {
            name = name + " " + integer;
        }
        return name;
    }

    private String buildOutboundIflowUrl(Map<String, Integer> receiverAndInterfaceToCount,
                                         String iflowTechnicalNamePrefix,
                                         ReceiverSettings receiverSettings,
                                         InterfaceSettings interfaceSettings) {

        // The "/pipeline/" literal is prepended before the joined parts, and the suffix becomes a
        // path segment, e.g. "/pipeline/P/Svc/If/2"; dots are replaced after the suffix is added.
        String name = "/pipeline/" + StringUtils.joinWith("/", iflowTechnicalNamePrefix, receiverSettings.getServiceName(), interfaceSettings.getShortName());
        Integer integer = receiverAndInterfaceToCount.getOrDefault(getReceiverAndInterfaceKey(receiverSettings, interfaceSettings), 0);
        if (integer > 1) {
            name = name + "/" + integer;
        }
        return name.replace(".", "_");
    }

    /**
     * Builds a fresh projection config for every receiver in list order, with every interface
     * listed, but marks all as excluded except the given receiver and interface; matching uses
     * equals, so any receiver or interface equal to the given one stays included.
     */
    private List<ReceiverProjectionConfig> copyReceiverProjectionConfigAndExcludeEverythingExceptGivenReceiverAndInterfaceSettings(
        List<ReceiverSettings> receiverSettingsList,
        ReceiverSettings receiverSettings,
        InterfaceSettings interfaceSettings
    ) {
        List<ReceiverProjectionConfig> newReceiverProjectionConfigsList = new ArrayList<>();
        for (ReceiverSettings currentReceiverSettings : receiverSettingsList) {
            // Ignored is always false here; only the excluded flag tells the pairs apart.
            ReceiverProjectionConfig newReceiverProjectionConfig = ReceiverProjectionConfig.builder()
                .name(currentReceiverSettings.getName())
                .ignored(false)
                .excluded(!currentReceiverSettings.equals(receiverSettings))
                .build();

            for (InterfaceSettings currentInterfaceSettings : currentReceiverSettings.getInterfaceSettingsList()) {
                // Condition and mapping are copied from each interface, so excluded interfaces
                // still carry their full settings.
                InterfaceProjectionConfig newInterfaceProjectionConfig = InterfaceProjectionConfig.builder()
                    .name(currentInterfaceSettings.getName())
                    .condition(currentInterfaceSettings.getPiFormOfCondition())
                    .mapping(currentInterfaceSettings.getMapping())
                    .excluded(newReceiverProjectionConfig.isExcluded() || !currentInterfaceSettings.equals(interfaceSettings))
                    .build();

                newReceiverProjectionConfig.getInterfaceProjectionConfigs().add(newInterfaceProjectionConfig);
            }

            newReceiverProjectionConfigsList.add(newReceiverProjectionConfig);
        }

        return newReceiverProjectionConfigsList;
    }

    /**
     * Keys on service name and interface short name, not the receiver's own name, so two receivers
     * sharing a service name and short name count as duplicates; String.format renders null parts
     * as "null".
     */
    private String getReceiverAndInterfaceKey(ReceiverSettings receiverSettings, InterfaceSettings interfaceSettings) {
        return String.format("%s|%s", receiverSettings.getServiceName(), interfaceSettings.getShortName());
    }
}
