package com.garravan.irt.common.model.util;

import com.garravan.integration.directory.dto.CommunicationPartnerExtractor;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads names out of the parts of a PI/PO integrated configuration (ICO).
 */
public final class ProIcoParser {

    private ProIcoParser() {
    }

    /**
     * The business component (communication component) of a receiver, trimmed; the component id
     * wins over the component name. Null for a null receiver or one without a component.
     */
    public static String getComponentName(CommunicationPartnerExtractor communicationPartner) {
        if (communicationPartner == null) {
            return null;
        }
        String componentName = StringUtils.isNotBlank(communicationPartner.getComponentID())
            ? communicationPartner.getComponentID()
            : communicationPartner.getCommunicationComponent() != null ? communicationPartner.getCommunicationComponent().getValue() : null;
        return StringUtils.trimToNull(componentName);
    }
}
