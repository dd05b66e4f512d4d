package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The settings of one receiver interface of an ICO in a pipeline migration: its condition (readable and in the PI
 * form), its operation mapping, whether it is left out, and the outbound iFlow it gets.
 */
@Data
@NoArgsConstructor
public class InterfaceSettings implements Serializable {

    private String name;
    private String shortName;
    private String condition;
    private String piFormOfCondition;
    private String mapping;
    private boolean excluded;
    private IFlowMigrationData iflowMigrationData;
}
