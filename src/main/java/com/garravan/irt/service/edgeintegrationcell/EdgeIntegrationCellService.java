package com.garravan.irt.service.edgeintegrationcell;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Edge Integration Cell runtimes of Cloud Integration: an iFlow deployed to an edge runtime
 * carries the runtime's profile in its SAP_ProfileId parameter.
 */
@Service
public class EdgeIntegrationCellService {

    /**
     * The runtime location id named by an SAP_ProfileId value: the value itself, or the part after
     * its last ':' when the profile is qualified (e.g. "edge:my-runtime"). Null for a blank value.
     */
    public String extractRuntimeLocationIdFromProfileParameter(String profileParameterValue) {
        if (StringUtils.isBlank(profileParameterValue)) {
            return null;
        }
        String value = profileParameterValue.trim();
        int separatorIndex = value.lastIndexOf(':');
        return separatorIndex >= 0 ? StringUtils.trimToNull(value.substring(separatorIndex + 1)) : value;
    }
}
