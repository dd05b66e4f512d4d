package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.devops.transport.validation.TransportValidationResult;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Fails the validation of a transport that holds objects the landscape's denying rules deny, or
 * objects whose transport configuration denies their transport.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DenyingRulesValidator {

    private final TransportConfigurationDao transportConfigurationDao;

    public void requireThatTransportDoesntHaveDeniedOrExcludedObjects(TransportValidationResult transportValidationResult,
                                                                     Transport transport,
                                                                     boolean batchMode) {
        List<TransportItem> sourceTransportItems = transport.getSourceTransportItems().stream()
            .filter(transportItem -> transportItem.getTrackedObject() != null)
            .collect(Collectors.toList());
        transport.getLandscape().getDeserializedAdditionalData().getTransportDenyingRules().ifPresent(transportDenyingRules -> {
            for (TransportItem sourceTransportItem : sourceTransportItems) {
                TrackedObject trackedObject = sourceTransportItem.getTrackedObject();
                TransportDenyingRules.CheckResult checkResult = transportDenyingRules.checkIfObjectMatches(trackedObject);
                if (isDenied(checkResult, transport, sourceTransportItem)) {
                    addError(transportValidationResult, sourceTransportItem, String.format(
                        "Transport of %s is denied by the landscape's rule %s",
                        trackedObject.getName(), checkResult.getMatchedRule()
                    ));
                }
            }
        });

        List<String> groupIds = sourceTransportItems.stream()
            .map(transportItem -> transportItem.getTrackedObject().getGroupId())
            .filter(Objects::nonNull)
            .distinct()
            .collect(Collectors.toList());
        Set<String> deniedGroupIds = transportConfigurationDao
            .getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(transport.getLandscapeId(), groupIds, batchMode)
            .stream()
            .filter(TransportConfiguration::isTransportDenied)
            .map(TransportConfiguration::getTrackedObjectGroupId)
            .collect(Collectors.toSet());
        for (TransportItem sourceTransportItem : sourceTransportItems) {
            if (deniedGroupIds.contains(sourceTransportItem.getTrackedObject().getGroupId())) {
                addError(transportValidationResult, sourceTransportItem, String.format(
                    "Transport of %s is denied by its transport configuration", sourceTransportItem.getTrackedObject().getName()
                ));
            }
        }
    }

    private static boolean isDenied(TransportDenyingRules.CheckResult checkResult, Transport transport, TransportItem sourceTransportItem) {
        if (checkResult.getCriteriaType() == null) {
            return false;
        }
        return switch (checkResult.getCriteriaType()) {
            case COMMON -> checkResult.isMatches();
            case ALLOW_IF_MATCHES -> checkResult.isApplicable() && !checkResult.isMatches();
            case DENY_IF_OBJECT_EXISTS -> checkResult.isMatches() && transport.getTransportItems().stream()
                .anyMatch(transportItem -> sourceTransportItem.getId().equals(transportItem.getSourceTransportItemId())
                    && transportItem.getTrackedObject() != null);
        };
    }

    private static void addError(TransportValidationResult transportValidationResult, TransportItem transportItem, String errorMessage) {
        transportValidationResult.setValid(false);
        transportValidationResult.getValidationErrors().add(errorMessage);
        transportItem.getDeserializedAdditionalData().getValidationErrors().add(errorMessage);
    }
}
