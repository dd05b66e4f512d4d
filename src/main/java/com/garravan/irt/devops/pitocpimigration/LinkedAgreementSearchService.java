/*
 * Looks up the agreements that a wildcard ICO lists as related, fetches the non-deleted ones of
 * the requested agreement type for the same agent, keeps only those that have a channel, and
 * returns them sorted by title regardless of case. The public method builds the search criteria
 * and filters the results. hasChannel decides per agreement type: a sender agreement needs a
 * sender channel, and a receiver agreement needs a non-empty receiver channel list.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Finds agreements linked to a wildcard ICO which have a channel
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class LinkedAgreementSearchService {

    private final IntegrationObjectSearchService integrationObjectSearchService;

    /**
     * Returns an empty list without querying when the ICO's additional data lists no related
     * agreement ids. Otherwise it searches only those ids, limited to the ICO's agent, the
     * organization and the given agreement type.
     */
    public List<IntegrationObject> findLinkedAgreementsWithChannel(
        IntegrationObject wildcardIco,
        IntegrationObjectType agreementType, // SENDER_AGREEMENT or RECEIVER_AGREEMENT
        String organizationId,
        boolean batchMode
    ) {
        var icoData = wildcardIco.getConcreteObjectData(ProIntegrationObjectData.class);
        var relatedAgreementIds = icoData.getDeserializedAdditionalData().getRelatedAgreementIds();
        if (CollectionUtils.isEmpty(relatedAgreementIds)) {
            return Collections.emptyList();
        }
        var criteria = new IntegrationObjectSearchCriteria(organizationId);
        criteria.setAgentId(wildcardIco.getAgentId());
        criteria.setIntegrationObjectIds(new ArrayList<>(relatedAgreementIds));
        criteria.setObjectType(agreementType);
        criteria.setDeleted(false);
        // Object data has to be loaded here because hasChannel reads each agreement's deserialized
        // additional data.
        criteria.setInitObjectData(true);
        List<IntegrationObject> agreements = integrationObjectSearchService.searchByCriteria(criteria, batchMode);
        List<IntegrationObject> agreementsWithChannel = new ArrayList<>();
        for (var agreement : agreements) {
            // An agreement without a channel is logged and dropped, so one incomplete agreement
            // does not fail the whole lookup.
            if (!hasChannel(agreement, agreementType)) {
                log.warn("{} {} linked to the wildcard ICO {} has no channel and is skipped", agreementType, agreement.getTitle(), icoData.getTitle());
                continue;
            }
            agreementsWithChannel.add(agreement);
        }
        // Titles are compared ignoring case, so "alpha", "Beta", "gamma" come out in that order.
        agreementsWithChannel.sort(Comparator.comparing(IntegrationObject::getTitle, String.CASE_INSENSITIVE_ORDER));
        return agreementsWithChannel;
    }

    /**
     * Any type other than SENDER_AGREEMENT or RECEIVER_AGREEMENT throws IllegalArgumentException,
     * but only once at least one agreement was found. A receiver agreement whose channel list is
     * null or empty counts as having no channel.
     */
    private static boolean hasChannel(IntegrationObject agreement, IntegrationObjectType agreementType) {
        boolean hasChannel;
        ProIntegrationObjectData.AdditionalData additionalData = agreement.<ProIntegrationObjectData>getConcreteObjectData(ProIntegrationObjectData.class)
            .getDeserializedAdditionalData();
        switch (agreementType) {
            case SENDER_AGREEMENT -> hasChannel = additionalData.getSenderChannel() != null;
            case RECEIVER_AGREEMENT -> hasChannel = CollectionUtils.isNotEmpty(additionalData.getReceiverChannels());
            default -> throw new IllegalArgumentException(String.format("%s is not an agreement type", agreementType));
        }
        return hasChannel;
    }
}
