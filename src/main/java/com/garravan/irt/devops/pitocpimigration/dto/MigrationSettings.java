package com.garravan.irt.devops.pitocpimigration.dto;

import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.IFlowMigrationData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The settings of the last migration check of an ICO, stored to prefill the next one.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MigrationSettings {

    private List<MigrationCheckRequest.XsltKeyWithFilePath> xsltKeyWithFilePaths;
    private List<ReceiverSettings> receiverSettingsList;
    private List<CpiResource> cpiResources;
    private List<IFlowMigrationData> inboundIflowMigrationDataList;
    private MigrationOptions migrationOptions;
}
