package com.garravan.irt.devops.transport.transportconfiguration.apimgmt;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.ApiProxyTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationValidationError;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Checks the target end point properties of an API proxy's transport configuration: each target
 * landscape item needs a value, and a value that looks like a URL must be a valid one.
 */
@Slf4j
@Service
public class ApiProxyTransportConfigurationValidator {

    public List<TransportConfigurationValidationError> validate(ApiProxyTransportConfigurationData transportConfigurationData,
                                                                Landscape landscape,
                                                                TrackedObject sourceTrackedObject) {
        List<TransportConfigurationValidationError> validationErrors = new ArrayList<>();
        if (transportConfigurationData.isTransportDenied()) {
            return validationErrors;
        }
        for (TransportConfigurationParameterData parameter : transportConfigurationData.getTargetEndPointProperties()) {
            String parameterKey = parameter.getTransportConfigurationParameterMetadata().getParameterKey();
            for (LandscapeItem targetLandscapeItem : landscape.getTargetLandscapeItems()) {
                if (!parameter.getLandscapeItemIdToValue().containsKey(targetLandscapeItem.getId())) {
                    continue;
                }
                String value = parameter.getLandscapeItemIdToValue().get(targetLandscapeItem.getId());
                if (StringUtils.isBlank(value)) {
                    validationErrors.add(new TransportConfigurationValidationError(parameterKey, targetLandscapeItem.getId(), String.format(
                        "Target end point property %s of API proxy %s has no value for %s",
                        parameterKey, sourceTrackedObject.getName(), targetLandscapeItem.getSystemDescription()
                    )));
                } else if (value.contains("://") && !isValidUri(value)) {
                    validationErrors.add(new TransportConfigurationValidationError(parameterKey, targetLandscapeItem.getId(), String.format(
                        "Target end point property %s of API proxy %s has an invalid URL for %s: %s",
                        parameterKey, sourceTrackedObject.getName(), targetLandscapeItem.getSystemDescription(), value
                    )));
                }
            }
        }
        return validationErrors;
    }

    private static boolean isValidUri(String value) {
        try {
            URI uri = new URI(value);
            return uri.getScheme() != null && uri.getHost() != null;
        } catch (Exception ex) {
            return false;
        }
    }
}
