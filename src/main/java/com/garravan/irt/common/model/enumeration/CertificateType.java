package com.garravan.irt.common.model.enumeration;

/**
 * Kind of certificate stored for an organization.
 */
public enum CertificateType {

    SAP_PASSPORT;
}
