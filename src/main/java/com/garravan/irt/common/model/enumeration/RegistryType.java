package com.garravan.irt.common.model.enumeration;

import java.util.List;

import lombok.Getter;

/**
 * Registry (object store) a tracked object comes from.
 */
@Getter
public enum RegistryType {

    INTEGRATION_DIRECTORY("Integration Directory"),
    REPOSITORY("Enterprise Services Repository"),
    PI_TPM("PI Trading Partner Management"),
    CLOUD_INTEGRATION("Cloud Integration"),
    CLOUD_TPM("Cloud Trading Partner Management"),
    PARTNER_DIRECTORY("Partner Directory"),
    SECURITY_CONTENT("Security Content"),
    API_MANAGEMENT("API Management"),
    IRT_REGISTRY("IRT Registry"),
    API_HUB("API Hub");

    private final String title;

    RegistryType(String title) {
        this.title = title;
    }

    /**
     * Transport validation supports the Integration Directory, Cloud Integration and API Management.
     */
    public static List<RegistryType> getRegistryTypesThatSupportTransportValidation() {
        return List.of(INTEGRATION_DIRECTORY, CLOUD_INTEGRATION, API_MANAGEMENT);
    }

    public boolean isCloudTpm() {
        return this == CLOUD_TPM;
    }
}
