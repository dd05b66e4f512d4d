package com.garravan.integration.tpm.entity.agreement;

/**
 * Turns an agreement creation request into the update request of an existing agreement.
 */
public final class AgreementRequestMapper {

    public static final AgreementRequestMapper INSTANCE = new AgreementRequestMapper();

    private AgreementRequestMapper() {
    }

    /**
     * Copies id, unique id, name and version info; the caller sets the details of the existing
     * agreement.
     */
    public AgreementUpdateRequest toUpdateRequest(AgreementCreationRequest request) {
        if (request == null) {
            return null;
        }
        AgreementUpdateRequest updateRequest = new AgreementUpdateRequest();
        updateRequest.setId(request.getId());
        updateRequest.setUniqueId(request.getUniqueId());
        updateRequest.setDisplayName(request.getDisplayName());
        updateRequest.setVersionInfo(request.getVersionInfo());
        return updateRequest;
    }
}
