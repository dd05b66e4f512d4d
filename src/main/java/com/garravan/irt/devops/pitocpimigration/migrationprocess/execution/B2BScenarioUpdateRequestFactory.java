/*
 * Rewrites the B2B scenario JSON held in a B2BScenarioUpdateContext so that it points at the
 * chosen channels, mapping and pre/post flows, and wraps the result in an update request. The
 * single static method reads every input from the context, finds the business transaction whose
 * "Id" matches the selected scenario's object id, and renames it. It then fills adapter, mapping
 * and interchange properties in that transaction's first activity, skipping each block whose input
 * is null. All edits go into nested objects of the context's own JSONObject, so the context's JSON
 * is changed in place and the same object is serialized at the end.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.integration.tpm.entity.B2BScenarioInAgreementTemplate;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BScenario;
import com.garravan.irt.common.model.devops.pitocpimigration.CreateAgreementRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.B2BScenarioUpdateContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.B2BScenarioUpdateRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class B2BScenarioUpdateRequestFactory {

    /**
     * Метод создает json объект параметров обновления b2b сценария, формирует и возвращает запрос - B2BScenarioUpdateRequest
     *
     * @param b2BScenarioUpdateContext - контекст обновления b2b сценария
     * @return {@link B2BScenarioUpdateRequest} - запрос на обновление b2b сценария
     */
    public static B2BScenarioUpdateRequest createB2BScenario(B2BScenarioUpdateContext b2BScenarioUpdateContext) {
        JSONObject b2bScenariosJsonObject = b2BScenarioUpdateContext.getB2bScenariosJsonObject();
        CreateAgreementRequest createAgreementRequest = b2BScenarioUpdateContext.getCreateAgreementRequest();
        String agreementVersionId = b2BScenarioUpdateContext.getAgreementVersionId();
        String b2bScenarioName = b2BScenarioUpdateContext.getB2bScenarioName();
        String iflowProcessDirectUrl = b2BScenarioUpdateContext.getIflowProcessDirectUrl();
        String iflowLink = b2BScenarioUpdateContext.getIflowLink();
        String preIflowProcessDirectUrl = b2BScenarioUpdateContext.getPreIflowProcessDirectUrl();
        String preIflowLink = b2BScenarioUpdateContext.getPreIflowLink();
        String postIflowProcessDirectUrl = b2BScenarioUpdateContext.getPostIflowProcessDirectUrl();
        String postIflowLink = b2BScenarioUpdateContext.getPostIflowLink();
        TrackedObject replacingMagTrackedObject = b2BScenarioUpdateContext.getReplacingMagTrackedObject();

        B2BScenario selectedB2BScenario = createAgreementRequest.getSelectedB2BScenario();
        // The scenario-level "id" becomes the details id of the request; getString throws a
        // JSONException if the key is missing or not convertible to a string.
        String b2BScenarioDetailsId = b2bScenariosJsonObject.getString("id");
        JSONArray businessTransactions = b2bScenariosJsonObject.getJSONArray("BusinessTransactions");

        JSONObject businessTransaction = null;
        // Linear search for the transaction to edit: the first entry whose "Id" equals the
        // selected scenario's object id is taken. If none matches, businessTransaction stays null,
        // so one match is a precondition for the lines below.
        for (int i = 0; i < businessTransactions.length(); i++) {
            JSONObject currentBusinessTransaction = businessTransactions.getJSONObject(i);
            String id = currentBusinessTransaction.getString("Id");
            if (id.equals(selectedB2BScenario.getObjectId())) {
                businessTransaction = currentBusinessTransaction;
                break;
            }
        }

        // Only the matched transaction is renamed; any other transactions in the array keep their
        // properties.
        JSONObject transactionPropertiesObject = businessTransaction.getJSONObject("TransactionProperties").getJSONObject("Properties");
        transactionPropertiesObject.put("Name", b2bScenarioName);

        // Only the first activity (index 0) is edited; any further activities are left untouched.
        JSONObject businessTransactionActivity = businessTransaction.getJSONArray("BusinessTransactionActivities").getJSONObject(0);
        JSONObject choreographyPropertiesMap = businessTransactionActivity.getJSONObject("ChoreographyProperties").getJSONObject("Properties");

        Channel senderAdapterChannel;
        Channel receiverAdapterChannel;
        // Direction decides which side sends: for INBOUND the partner profile channel is the
        // sender and the company channel the receiver, and any other direction swaps them. For
        // example, an outbound scenario writes the company channel's id and alias into
        // SENDER_ADAPTER.
        if (selectedB2BScenario.getDirection() == B2BScenarioInAgreementTemplate.Direction.INBOUND) {
            senderAdapterChannel = createAgreementRequest.getSelectedPartnerProfileChannel();
            receiverAdapterChannel = createAgreementRequest.getSelectedCompanyChannel();
        } else {
            senderAdapterChannel = createAgreementRequest.getSelectedCompanyChannel();
            receiverAdapterChannel = createAgreementRequest.getSelectedPartnerProfileChannel();
        }

        // SENDER_ADAPTER
        if (senderAdapterChannel != null) {
            // The channel id is written twice, as the template id and as the plain "Id"; a null
            // channel leaves the template's adapter block as it was.
            JSONObject senderAdapterProperties = choreographyPropertiesMap.getJSONObject("SENDER_ADAPTER").getJSONObject("Properties");
            senderAdapterProperties.put("CommunicationChannelTemplateId", senderAdapterChannel.getId());
            senderAdapterProperties.put("CommunicationChannelTemplateAlias", senderAdapterChannel.getAlias());
            senderAdapterProperties.put("Id", senderAdapterChannel.getId());
        }

        // RECEIVER_ADAPTER
        if (receiverAdapterChannel != null) {
            JSONObject receiverAdapterProperties = choreographyPropertiesMap.getJSONObject("RECEIVER_ADAPTER").getJSONObject("Properties");
            receiverAdapterProperties.put("CommunicationChannelTemplateId", receiverAdapterChannel.getId());
            receiverAdapterProperties.put("CommunicationChannelTemplateAlias", receiverAdapterChannel.getAlias());
            receiverAdapterProperties.put("Id", receiverAdapterChannel.getId());
        }

        // MAPPING
        if (iflowProcessDirectUrl != null) {
            // A custom iFlow mapping takes precedence: if both an iFlow URL and a replacing MAG
            // are given, only this branch runs. The MAG labels are blanked and the process direct
            // URL and iFlow link are stored instead.
            JSONObject mappingProperties = choreographyPropertiesMap.getJSONObject("MAPPING").getJSONObject("Properties");
            mappingProperties.put("Label_MAGName", "");
            mappingProperties.put("CUSTOM_MAPPING", iflowProcessDirectUrl);
            mappingProperties.put("CUSTOM_IFLOW_LINK", iflowLink);
            mappingProperties.put("MAGLink", "");
            mappingProperties.put("Label_MAGStatus", "");
            // These five keys are exactly the ones the MAG branch below fills, so removing them
            // keeps no MAG identifiers next to a custom mapping.
            mappingProperties.remove("MAGVersionId");
            mappingProperties.remove("ImportCorrelationObjectId");
            mappingProperties.remove("MAGGUID");
            mappingProperties.remove("ImportCorrelationGroupId");
            mappingProperties.remove("ObjectGUID");
        } else if (replacingMagTrackedObject != null) {
            JSONObject mappingProperties = choreographyPropertiesMap.getJSONObject("MAPPING").getJSONObject("Properties");
            mappingProperties.put("Label_MAGName", replacingMagTrackedObject.getDisplayedName());
            mappingProperties.put("MAGLink", "");
            mappingProperties.put("Label_MAGStatus", replacingMagTrackedObject.getDeserializedAdditionalData().getIntegrationAdvisoryObjectStatus());
            mappingProperties.put("MAGVersionId", replacingMagTrackedObject.getVersion());
            mappingProperties.put("ImportCorrelationObjectId", replacingMagTrackedObject.getCorrelationExternalVersionId());
            mappingProperties.put("MAGGUID", replacingMagTrackedObject.getExternalId());
            mappingProperties.put("ImportCorrelationGroupId", replacingMagTrackedObject.getCorrelationExternalId());
            mappingProperties.put("ObjectGUID", replacingMagTrackedObject.getExternalVersionId());
        }

        // SENDER_INTERCHANGE
        if (preIflowProcessDirectUrl != null) {
            // The pre-processing flow is attached on the sender interchange, the post-processing
            // flow (below) on the receiver interchange, each with its own iFlow link.
            JSONObject senderInterchangeProperties = choreographyPropertiesMap.getJSONObject("SENDER_INTERCHANGE").getJSONObject("Properties");
            senderInterchangeProperties.put("CUSTOM_PRE_PROC", preIflowProcessDirectUrl);
            senderInterchangeProperties.put("CUSTOM_IFLOW_LINK", preIflowLink);
        }

        // RECEIVER_INTERCHANGE
        if (postIflowProcessDirectUrl != null) {
            JSONObject receiverInterchangeProperties = choreographyPropertiesMap.getJSONObject("RECEIVER_INTERCHANGE").getJSONObject("Properties");
            receiverInterchangeProperties.put("CUSTOM_POST_PROC", postIflowProcessDirectUrl);
            receiverInterchangeProperties.put("CUSTOM_IFLOW_LINK", postIflowLink);
        }

        // The whole scenario object is serialized, not just the edited transaction, so the edits
        // made above through nested references are included.
        return new B2BScenarioUpdateRequest(agreementVersionId, b2BScenarioDetailsId, b2bScenariosJsonObject.toString());
    }

}
