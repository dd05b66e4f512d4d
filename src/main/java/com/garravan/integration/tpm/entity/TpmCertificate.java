package com.garravan.integration.tpm.entity;

@lombok.Data
public class TpmCertificate {
}
