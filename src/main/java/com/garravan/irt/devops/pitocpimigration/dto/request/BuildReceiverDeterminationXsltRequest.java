package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.devops.pitocpimigration.dto.XsltMode;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to build the receiver determination XSLT of an ICO for the Partner Directory of the target agent and
 * compare it with the one stored there.
 */
@Data
@NoArgsConstructor
public class BuildReceiverDeterminationXsltRequest {

    private String piIntegrationObjectId;
    private List<ReceiverSettings> receiverSettingsList;
    private XsltMode xsltMode;
    private String targetAgentId;
    private String partnerId;
}
