package com.garravan.irt.common.model.certificate;

import com.garravan.irt.common.model.Certificate;
import com.garravan.irt.common.model.enumeration.CertificateType;

import java.util.Base64;

/**
 * Builds Certificate models.
 */
public final class CertificateFactory {

    private CertificateFactory() {
    }

    /**
     * A new certificate (with a new id) whose content is the decoded Base64 text; the password is
     * stored as given, so it must already be in its stored (encrypted) form.
     */
    public static Certificate createCertificateFromBase64(CertificateType type, String name, String password,
                                                          String base64Content, String organizationId) {
        Certificate certificate = new Certificate();
        certificate.setType(type);
        certificate.setName(name);
        certificate.setPassword(password);
        certificate.setContent(Base64.getMimeDecoder().decode(base64Content));
        certificate.setOrganizationId(organizationId);
        return certificate;
    }
}
