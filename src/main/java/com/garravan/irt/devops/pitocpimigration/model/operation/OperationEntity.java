package com.garravan.irt.devops.pitocpimigration.model.operation;

import com.garravan.integration.directory.dto.DesignObjectID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An operation of a service interface: its id, the name of its request message and whether it is synchronous.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class OperationEntity {

    private DesignObjectID operationId;
    private String requestMessageName;
    private Boolean synchronous;
}
