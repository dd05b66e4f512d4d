/*
 * Agreement version, scenario details id and payload for one scenario update, passed to the
 * constructor in that order and read-only afterwards.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@Getter
@ToString
public class B2BScenarioUpdateRequest {

    private String agreementVersionId;
    private String b2BScenarioDetailsId;
    private String b2bScenarioPayload;
}
