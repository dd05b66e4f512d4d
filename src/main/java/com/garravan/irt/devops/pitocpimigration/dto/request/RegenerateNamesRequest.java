package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.IFlowMigrationData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to compute again the names and addresses of the iFlows of a pipeline migration from new prefixes.
 */
@Data
@NoArgsConstructor
public class RegenerateNamesRequest {

    private String iflowTechnicalNamePrefix;
    private String iflowDisplayedNamePrefix;
    private String senderName;
    private String senderInterface;
    private List<IFlowMigrationData> inboundIflowMigrationDataList;
    private List<ReceiverSettings> receiverSettingsList;
}
