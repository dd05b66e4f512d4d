/*
 * Rewrites a trading partner agreement payload and the business transactions of its B2B scenario
 * payload so that system and channel references point to the systems and channels chosen for the
 * landscape purpose; a separate step forces payload archiving flags. The JSON objects passed in
 * are changed in place and nothing is returned. updateElementsRelatedToTpmPurpose first edits the
 * agreement, then each scenario child object. applyArchivingOverride is independent of it and
 * reads only the archiving override. Both settings are fixed at construction and only read
 * afterwards, and a null system or an empty channel list makes the matching update skip.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b;

import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.System;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.b2b.ArchivingOverride;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@AllArgsConstructor
public class AgreementAndB2BScenarioPayloadEnricher {

    private final EnricherParameters enricherParameters;
    /**
     * Used only by applyArchivingOverride; the enrichment methods never read it.
     */
    private final ArchivingOverride archivingOverride;

    /**
     * Mutable holder for the enrichment inputs, with Lombok getters and setters; any field left
     * null makes the code that reads it skip its writes.
     */
    @Getter
    @Setter
    @ToString
    public static class EnricherParameters {

        /**
         * Chooses which agreement section receives the partner system's Id and labels:
         * CommunicationPartnerData when true, TradingPartnerDetails when false.
         */
        private boolean linkedWithCommunicationPartner;

        private System partnerProfileSystemRelatedToLandscapePurpose;
        private System companyOrSubsidiarySystemRelatedToLandscapePurpose;

        private List<Channel> partnerProfileChannelsRelatedToLandscapePurpose;
        private List<Channel> companyOrSubsidiaryChannelsRelatedToLandscapePurpose;

        /**
         * Compared with a receiver adapter's ACKCommunicationChannelTemplateId to decide whether
         * its ACK channel is looked up among partner profile or company channels.
         */
        private Set<String> partnerProfileSourceChannelIds;
    }

    /**
     * Three property keys inside an adapter's Properties object; the label key is both matched
     * against channel names and rewritten, while the id and alias keys are only written.
     */
    private record ChannelMapping(String aliasProperty, String idProperty, String labelProperty) {
    }

    /**
     * Both steps run on every call; the agreement update does not depend on the scenario payload,
     * so its order relative to the second step does not affect the result.
     */
    public void updateElementsRelatedToTpmPurpose(
        JSONObject agreementJsonObject,
        JSONObject b2bScenariosJsonObject,
        List<TrackedObject> childObjects
    ) {
        updateElementsRelatedToTpmPurposeInAgreementPayload(agreementJsonObject);
        updateElementsRelatedToTpmPurposeInB2BScenarioPayload(b2bScenariosJsonObject, childObjects);
    }

    /**
     * Sets ArchivePayload in SENDER_INTERCHANGE and RECEIVER_INTERCHANGE
     * of every BusinessTransaction inside a BusinessTransactionsCollection payload
     * according to the archiving override.
     */
    public void applyArchivingOverride(JSONObject b2bScenariosJsonObject) {
        // optJSONArray yields null when the key is absent or not an array, so a payload without
        // transactions is left untouched rather than failing.
        JSONArray businessTransactions = b2bScenariosJsonObject.optJSONArray("BusinessTransactions");
        if (businessTransactions == null) {
            return;
        }
        for (int i = 0; i < businessTransactions.length(); i++) {
            JSONObject businessTransaction = businessTransactions.optJSONObject(i);
            if (businessTransaction == null) {
                continue;
            }
            JSONObject choreographyProperties = getChoreographyProperties(businessTransaction);
            if (choreographyProperties == null) {
                continue;
            }
            // The flag is written only where both the interchange object and its Properties exist;
            // sender and receiver flags are set independently from their own override values.
            Optional.ofNullable(choreographyProperties.optJSONObject("SENDER_INTERCHANGE"))
                .map(s -> s.optJSONObject("Properties"))
                .ifPresent(p -> p.put("ArchivePayload", archivingOverride.enforceSenderPayloadArchiving()));
            Optional.ofNullable(choreographyProperties.optJSONObject("RECEIVER_INTERCHANGE"))
                .map(s -> s.optJSONObject("Properties"))
                .ifPresent(p -> p.put("ArchivePayload", archivingOverride.enforceReceiverPayloadArchiving()));
        }
    }

    /**
     * Only the first activity (index 0) is consulted; an empty array or any missing level along
     * the path gives null, which callers treat as "skip this transaction".
     */
    private JSONObject getChoreographyProperties(JSONObject businessTransaction) {
        return Optional.ofNullable(businessTransaction.optJSONArray("BusinessTransactionActivities"))
            .filter(arr -> !arr.isEmpty())
            .map(arr -> arr.optJSONObject(0))
            .map(a -> a.optJSONObject("ChoreographyProperties"))
            .map(c -> c.optJSONObject("Properties"))
            .orElse(null);
    }

    private void updateElementsRelatedToTpmPurposeInAgreementPayload(JSONObject agreementJsonObject) {
        System partnerProfileSystemRelatedToLandscapePurpose = enricherParameters.getPartnerProfileSystemRelatedToLandscapePurpose();
        if (partnerProfileSystemRelatedToLandscapePurpose != null) {
            // Id and labels go to the partner section picked by the flag; if that section or its
            // nested IdForSystemInstance.Properties is absent, nothing is written.
            Optional.ofNullable(agreementJsonObject.optJSONObject(enricherParameters.isLinkedWithCommunicationPartner() ? "CommunicationPartnerData" : "TradingPartnerDetails"))
                .map(c -> c.optJSONObject("IdForSystemInstance"))
                .map(i -> i.optJSONObject("Properties"))
                .ifPresent(properties -> {
                    properties.put("Id", partnerProfileSystemRelatedToLandscapePurpose.getId());
                    properties.put("Label_Name", partnerProfileSystemRelatedToLandscapePurpose.getName());
                    properties.put("Label_Purpose", partnerProfileSystemRelatedToLandscapePurpose.getPurpose());
                });
            // The alias is written under TradingPartnerData whatever the flag says, so the Id and
            // the alias may end up in different sections.
            Optional.ofNullable(agreementJsonObject.optJSONObject("TradingPartnerData"))
                .map(t -> t.optJSONObject("AliasForSystemInstance"))
                .map(a -> a.optJSONObject("Properties"))
                .ifPresent(properties -> properties.put("Alias", partnerProfileSystemRelatedToLandscapePurpose.getAlias()));
        }

        // The company system fills CompanyData.SystemInstance; unlike the partner section, the
        // alias is stored as Label_Alias beside the Id.
        System companyOrSubsidiarySystemRelatedToLandscapePurpose = enricherParameters.getCompanyOrSubsidiarySystemRelatedToLandscapePurpose();
        if (companyOrSubsidiarySystemRelatedToLandscapePurpose != null) {
            Optional.ofNullable(agreementJsonObject.optJSONObject("CompanyData"))
                .map(c -> c.optJSONObject("SystemInstance"))
                .map(s -> s.optJSONObject("Properties"))
                .ifPresent(properties -> {
                    properties.put("Id", companyOrSubsidiarySystemRelatedToLandscapePurpose.getId());
                    properties.put("Label_Alias", companyOrSubsidiarySystemRelatedToLandscapePurpose.getAlias());
                    properties.put("Label_Name", companyOrSubsidiarySystemRelatedToLandscapePurpose.getName());
                    properties.put("Label_Purpose", companyOrSubsidiarySystemRelatedToLandscapePurpose.getPurpose());
                });
        }
    }

    private void updateElementsRelatedToTpmPurposeInB2BScenarioPayload(
        JSONObject b2bScenariosJsonObject,
        List<TrackedObject> childObjects
    ) {
        // childObjects must not be null; only children whose type is CLOUD_B2B_SCENARIO are
        // processed.
        for (TrackedObject childObject : childObjects) {
            if (childObject.getObjectType() != TrackedObjectType.CLOUD_B2B_SCENARIO) {
                continue;
            }
            // The name must contain '|' and the scenario Id is the second segment, e.g. "S1|BT42"
            // gives "BT42"; a name without '|' throws ArrayIndexOutOfBoundsException.
            String b2bScenarioId = childObject.getName().split("\\|")[1];
            // Unlike applyArchivingOverride, this uses getJSONArray and getString, which throw
            // JSONException when BusinessTransactions or a transaction's Id is missing; the first
            // transaction with a matching Id is used.
            JSONArray businessTransactions = b2bScenariosJsonObject.getJSONArray("BusinessTransactions");
            JSONObject businessTransaction = null;
            for (int i = 0; i < businessTransactions.length(); i++) {
                JSONObject currentBusinessTransaction = businessTransactions.getJSONObject(i);
                String id = currentBusinessTransaction.getString("Id");
                if (id.equals(b2bScenarioId)) {
                    businessTransaction = currentBusinessTransaction;
                    break;
                }
            }
            // A scenario with no matching transaction is skipped and the loop goes on to the next
            // child object.
            if (businessTransaction == null) {
                continue;
            }
            JSONObject choreographyProperties = getChoreographyProperties(businessTransaction);
            if (choreographyProperties == null) {
                // This skips only this child object; the remaining child objects are still processed.
                continue;
            }

            System newSenderSystem;
            System newReceiverSystem;
            List<Channel> newSenderChannels;
            List<Channel> newReceiverChannels;
            // For INBOUND the partner profile sends and the company receives; every other
            // direction value swaps both the systems and the channel lists.
            if (childObject.getDeserializedAdditionalData().getB2bScenarioDirection() == B2BScenarioMetadata.Direction.INBOUND) {
                newSenderSystem = enricherParameters.getPartnerProfileSystemRelatedToLandscapePurpose();
                newReceiverSystem = enricherParameters.getCompanyOrSubsidiarySystemRelatedToLandscapePurpose();
                newSenderChannels = enricherParameters.getPartnerProfileChannelsRelatedToLandscapePurpose();
                newReceiverChannels = enricherParameters.getCompanyOrSubsidiaryChannelsRelatedToLandscapePurpose();
            } else {
                newSenderSystem = enricherParameters.getCompanyOrSubsidiarySystemRelatedToLandscapePurpose();
                newReceiverSystem = enricherParameters.getPartnerProfileSystemRelatedToLandscapePurpose();
                newSenderChannels = enricherParameters.getCompanyOrSubsidiaryChannelsRelatedToLandscapePurpose();
                newReceiverChannels = enricherParameters.getPartnerProfileChannelsRelatedToLandscapePurpose();
            }

            // A missing SENDER_SYSTEM or Properties becomes null, which updateSystemProperties
            // treats as nothing to update.
            JSONObject senderSystemProperties = Optional.ofNullable(choreographyProperties.optJSONObject("SENDER_SYSTEM"))
                .map(s -> s.optJSONObject("Properties"))
                .orElse(null);
            updateSystemProperties(senderSystemProperties, newSenderSystem);

            JSONObject receiverSystemProperties = Optional.ofNullable(choreographyProperties.optJSONObject("RECEIVER_SYSTEM"))
                .map(s -> s.optJSONObject("Properties"))
                .orElse(null);
            updateSystemProperties(receiverSystemProperties, newReceiverSystem);

            JSONObject senderAdapterProperties = Optional.ofNullable(choreographyProperties.optJSONObject("SENDER_ADAPTER"))
                .map(s -> s.optJSONObject("Properties"))
                .orElse(null);
            updateSenderChannels(senderAdapterProperties, newSenderChannels);

            JSONObject receiverAdapterProperties = Optional.ofNullable(choreographyProperties.optJSONObject("RECEIVER_ADAPTER"))
                .map(s -> s.optJSONObject("Properties"))
                .orElse(null);
            updateReceiverChannels(receiverAdapterProperties, newReceiverChannels);
        }
    }

    /**
     * Serves both sender and receiver despite the parameter name; it writes all four properties
     * together, or none when either argument is null.
     */
    private void updateSystemProperties(JSONObject systemProperties, System newSenderSystem) {
        if (systemProperties == null || newSenderSystem == null) {
            return;
        }
        systemProperties.put("SystemInstanceId", newSenderSystem.getId());
        systemProperties.put("SystemInstanceAlias", newSenderSystem.getAlias());
        systemProperties.put("Label_SystemInstanceName", newSenderSystem.getName());
        systemProperties.put("Label_Purpose", newSenderSystem.getPurpose());
    }

    /**
     * A sender adapter gets two passes over the same channel list: its communication channel
     * template and its functional ACK template.
     */
    private void updateSenderChannels(JSONObject adapterProperties, List<Channel> newSenderChannels) {
        updateChannelProperties(
            adapterProperties,
            newSenderChannels,
            new ChannelMapping("CommunicationChannelTemplateAlias", "CommunicationChannelTemplateId", "Label_CommunicationChannelTemplateName")
        );
        updateChannelProperties(
            adapterProperties,
            newSenderChannels,
            new ChannelMapping("CCTForSenderFunctionalACKAlias", "CCTForSenderFunctionalACKId", "Label_CCTForSenderFunctionalACKName")
        );
    }

    /**
     * Adds a third pass for the ACK template, whose channel list comes from the payload's own ACK
     * template Id rather than from the direction.
     */
    private void updateReceiverChannels(JSONObject adapterProperties, List<Channel> newReceiverChannels) {
        updateChannelProperties(
            adapterProperties,
            newReceiverChannels,
            new ChannelMapping("CommunicationChannelTemplateAlias", "CommunicationChannelTemplateId", "Label_CommunicationChannelTemplateName")
        );
        updateChannelProperties(
            adapterProperties,
            newReceiverChannels,
            new ChannelMapping("CCTForSenderFunctionalACKAlias", "CCTForSenderFunctionalACKId", "Label_CCTForSenderFunctionalACKName")
        );
        updateChannelProperties(
            adapterProperties,
            resolveAckCommunicationChannels(adapterProperties),
            new ChannelMapping("ACKCommunicationChannelTemplateAlias", "ACKCommunicationChannelTemplateId", "Label_ACKCommunicationChannelTemplateName")
        );
    }

    /**
     * Returning null for a missing adapter makes the following updateChannelProperties call return
     * early.
     */
    private List<Channel> resolveAckCommunicationChannels(JSONObject adapterProperties) {
        if (adapterProperties == null) {
            return null;
        }
        // optString yields an empty string when the key is absent, which fails the check below and
        // falls through to the company channels.
        String ackSourceChannelId = adapterProperties.optString("ACKCommunicationChannelTemplateId");
        // Example: with Id "C7" present in partnerProfileSourceChannelIds, the partner channels
        // are returned; an empty Id, an empty or null set, or an Id not in the set returns the
        // company channels.
        if (StringUtils.isNotEmpty(ackSourceChannelId)
            && CollectionUtils.isNotEmpty(enricherParameters.getPartnerProfileSourceChannelIds())
            && enricherParameters.getPartnerProfileSourceChannelIds().contains(ackSourceChannelId)) {
            return enricherParameters.getPartnerProfileChannelsRelatedToLandscapePurpose();
        }
        return enricherParameters.getCompanyOrSubsidiaryChannelsRelatedToLandscapePurpose();
    }

    /**
     * Rewrites one mapping by matching the adapter's current label against channel names, so an
     * empty label, a null or empty channel list, or no matching name leaves the adapter unchanged.
     */
    private void updateChannelProperties(JSONObject adapterProperties, List<Channel> channels, ChannelMapping channelMapping) {
        if (adapterProperties == null || CollectionUtils.isEmpty(channels)) {
            return;
        }
        String labelValue = adapterProperties.optString(channelMapping.labelProperty());
        if (StringUtils.isNotEmpty(labelValue)) {
            for (Channel channel : channels) {
                // Matching is exact and case-sensitive; the first channel whose name equals the
                // label supplies the id and alias, e.g. label "Out" and channel ("Out", id "9",
                // alias "o") write Id "9" and alias "o".
                if (channel.getName().equals(labelValue)) {
                    adapterProperties.put(channelMapping.idProperty(), channel.getId());
                    adapterProperties.put(channelMapping.aliasProperty(), channel.getAlias());
                    adapterProperties.put(channelMapping.labelProperty(), channel.getName());
                    break;
                }
            }
        }
    }
}
