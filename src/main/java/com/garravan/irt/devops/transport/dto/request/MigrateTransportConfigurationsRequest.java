package com.garravan.irt.devops.transport.dto.request;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Migration tickets whose objects' transport configurations are taken over into their migration
 * landscape.
 */
@Getter
@Setter
@ToString
public class MigrateTransportConfigurationsRequest {

    private List<String> migrationTicketIds = new ArrayList<>();
}
