package com.garravan.integration.tpm.entity.agreement;

@lombok.Data
public class AgreementCreationRequest {
}
