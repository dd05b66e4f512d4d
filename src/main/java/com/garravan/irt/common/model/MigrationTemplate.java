package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.CloudConnectorAvailability;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An XSLT template the PI to CPI migration applies to channels of one direction and adapter type.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class MigrationTemplate extends AbstractEntity {

    private String organizationId;

    private String name;

    private ChannelDirection direction;

    private AdapterType adapterType;

    private CloudConnectorAvailability cloudConnectorAvailability;

    private boolean onlyForRetry;

    private boolean defaultTemplate;

    private String xsltPayload;
}
