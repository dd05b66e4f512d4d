package com.garravan.irt.common.model.devops.pitocpimigration;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the migration of a PI/PO B2B scenario to Cloud TPM was asked to do.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class B2BMigrationRequestData implements Serializable {

    private CreateAgreementRequest createAgreementRequest;

    private boolean useGenericMapping;

    private boolean createGenericMapping;
}
