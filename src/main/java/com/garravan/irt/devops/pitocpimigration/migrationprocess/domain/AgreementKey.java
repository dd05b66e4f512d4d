package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import java.io.Serializable;

/**
 * Composite agreement key.
 */
public record AgreementKey(
    String agreementId,
    String agreementVersionId,
    String agreementName
) implements Serializable {}
