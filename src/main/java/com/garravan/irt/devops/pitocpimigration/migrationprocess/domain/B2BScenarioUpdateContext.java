/*
 * Immutable bundle, built through the Lombok builder, of what a B2B scenario update needs: the
 * scenarios JSON, the agreement request and version, the scenario name, and URL and link pairs for
 * the main, pre and post iflows. Fields left unset on the builder are null.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.CreateAgreementRequest;

import lombok.Builder;
import lombok.Getter;

import org.json.JSONObject;

@Builder
@Getter
public class B2BScenarioUpdateContext {

    private final JSONObject b2bScenariosJsonObject;
    private final CreateAgreementRequest createAgreementRequest;
    private final String agreementVersionId;
    private final String b2bScenarioName;
    private final String iflowProcessDirectUrl;
    private final String iflowLink;
    private final String preIflowProcessDirectUrl;
    private final String preIflowLink;
    private final String postIflowProcessDirectUrl;
    private final String postIflowLink;
    private final TrackedObject replacingMagTrackedObject;
}
