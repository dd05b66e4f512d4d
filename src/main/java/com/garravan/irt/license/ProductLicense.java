package com.garravan.irt.license;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The signed product licence of an organization, as the licence server issues it: who it is for,
 * the licensed modules, its validity and the signature over it.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = "secretKey")
public class ProductLicense implements Serializable {

    private String licenseId;
    private String customerName;
    private List<String> modules = new ArrayList<>();
    private LocalDate validFrom;
    private LocalDate validTill;
    private LicenseModelVersion licenseModelVersion;
    private String signature;
    private String secretKey;

    /**
     * A copy of the given licence with another id and secret key (e.g. shortened for display);
     * not a creator for JSON, which goes through the no-argument constructor.
     */
    @JsonCreator(mode = JsonCreator.Mode.DISABLED)
    public ProductLicense(ProductLicense source, String licenseId, String secretKey) {
        this.licenseId = licenseId;
        this.customerName = source.customerName;
        this.modules = new ArrayList<>(source.modules);
        this.validFrom = source.validFrom;
        this.validTill = source.validTill;
        this.licenseModelVersion = source.licenseModelVersion;
        this.signature = source.signature;
        this.secretKey = secretKey;
    }

    /**
     * Expired once the day after validTill has begun; a licence without an end date never expires.
     */
    public boolean isExpired(LocalDate today) {
        return validTill != null && today.isAfter(validTill);
    }
}
