package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.common.model.enumeration.CloudConnectorAvailability;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ChannelDirection;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to create or update a migration template of the organization (no id: create).
 */
@Data
@NoArgsConstructor
public class SaveMigrationTemplateRequest {

    private String id;
    private String name;
    private ChannelDirection direction;
    private AdapterType adapterType;
    private CloudConnectorAvailability cloudConnectorAvailability;
    private boolean onlyForRetry;
    private String xsltPayload;
}
