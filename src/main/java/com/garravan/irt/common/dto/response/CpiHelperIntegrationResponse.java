package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * What the CPI Helper browser integration needs about an artifact: its agent, tracked object,
 * integration object and test run, and whether a synchronization is needed first.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CpiHelperIntegrationResponse {

    private Agent agent;
    private TrackedObject trackedObject;
    private IntegrationObject integrationObject;
    private TrackedObjectType artifactObjectType;
    private String testRunId;
    private boolean needToSynchronize;
    private String warningMessage;
}
