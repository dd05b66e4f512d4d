package com.garravan.integration.tpm.entity.agreement_tasks;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Agreement task response.
 */
@Data
@Builder
@NoArgsConstructor
public class AgreementTaskResponse {

}
