package com.garravan.irt.devops.pitocpimigration.conversion.xslt;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ChannelDirection;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The key of the XSLT template that converts a PI channel: direction and adapter type, optionally narrowed to one
 * component, interface and channel (the template chosen by the user for that channel).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class XsltKey implements Serializable {

    private CommunicationChannelDirection direction;
    private AdapterType adapterType;
    private String component;
    private String interfaceNameAndNs;
    private String channel;
    private boolean onlyForRetry;

    /**
     * The key of a template stored for a direction and an adapter type.
     */
    public static XsltKey of(ChannelDirection direction, AdapterType adapterType, boolean onlyForRetry) {
        return XsltKey.builder()
            .direction(direction == null ? null : CommunicationChannelDirection.valueOf(direction.name()))
            .adapterType(adapterType)
            .onlyForRetry(onlyForRetry)
            .build();
    }
}
