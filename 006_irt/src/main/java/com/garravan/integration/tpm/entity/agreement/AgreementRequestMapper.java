package com.garravan.integration.tpm.entity.agreement;

public class AgreementRequestMapper {
}
