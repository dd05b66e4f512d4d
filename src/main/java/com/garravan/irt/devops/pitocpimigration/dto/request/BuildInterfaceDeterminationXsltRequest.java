package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.InterfaceSettings;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to build the interface determination XSLT of one receiver of an ICO for the Partner Directory of the target
 * agent and compare it with the one stored there.
 */
@Data
@NoArgsConstructor
public class BuildInterfaceDeterminationXsltRequest {

    private String piIntegrationObjectId;
    private String serviceName;
    private List<InterfaceSettings> interfaceSettingsList;
    private String targetAgentId;
    private String partnerId;
}
