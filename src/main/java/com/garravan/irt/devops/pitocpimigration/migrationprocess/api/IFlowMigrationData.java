package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The names, address and options of one iFlow a migration creates; excluded iFlows are not created.
 */
@Data
@NoArgsConstructor
public class IFlowMigrationData implements Serializable {

    private String iflowTechnicalName;
    private String iflowDisplayedName;
    private String url;
    private boolean excluded;
    private MigrationOptions migrationOptions;
    private List<ReceiverProjectionConfig> receiverProjectionConfigs = new ArrayList<>();
}
