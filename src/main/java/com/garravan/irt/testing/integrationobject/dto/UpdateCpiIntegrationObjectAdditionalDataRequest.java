package com.garravan.irt.testing.integrationobject.dto;

import com.garravan.irt.common.model.CpiObjectShortInfo;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * User-editable part of the additional data of a CPI integration object: the iFlow chain, the
 * OAuth settings of the API proxy used for testing and the message handling flags. A blank client
 * secret or "SECURED" keeps the stored secret.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = "apiProxyClientSecret")
public class UpdateCpiIntegrationObjectAdditionalDataRequest {

    private CpiObjectShortInfo senderIFlow;
    private List<CpiObjectShortInfo> chainedIFlows;

    private boolean useOAuthForTesting;
    private String apiProxyTokenUrl;
    private String apiProxyClientId;
    private String apiProxyClientSecret;

    private boolean initInboundMessageOrderNumberFromSapApplicationId;
    private boolean ignoreMplsFromNotStandardSenderAdapters;
}
