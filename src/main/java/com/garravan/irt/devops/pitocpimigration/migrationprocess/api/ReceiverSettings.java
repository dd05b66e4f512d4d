package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The settings of one receiver of an ICO in a pipeline migration: its condition, whether it is left out and the
 * settings of its interfaces.
 */
@Data
@NoArgsConstructor
public class ReceiverSettings implements Serializable {

    private String name;
    private String serviceName;
    private String conditionAsString;
    private boolean excluded;
    private List<InterfaceSettings> interfaceSettingsList = new ArrayList<>();
}
