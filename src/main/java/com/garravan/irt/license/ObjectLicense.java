package com.garravan.irt.license;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A signed licence for one object (e.g. one integration object under test), as the licence server
 * issues it.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ObjectLicense implements Serializable {

    private String licenseId;
    private String objectId;
    private String objectType;
    private String module;
    private LocalDate validTill;
    private LicenseModelVersion licenseModelVersion;
    private String signature;
}
