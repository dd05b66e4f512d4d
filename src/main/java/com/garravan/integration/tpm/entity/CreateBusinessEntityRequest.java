package com.garravan.integration.tpm.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Create business entity request: a trading partner, communication partner or subsidiary with
 * its profile (partner type and postal address).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateBusinessEntityRequest {

    private String artifactType;
    private String name;
    private String shortName;
    private String webURL;
    private Profile profile;

    /**
     * A request of the given artifact type (e.g. TRADING_PARTNER) with an empty profile and
     * address to fill in.
     */
    public CreateBusinessEntityRequest(String artifactType) {
        this.artifactType = artifactType;
        this.profile = new Profile();
    }

    /**
     * Profile of the business entity.
     */
    @Data
    @NoArgsConstructor
    public static class Profile {

        private String partnerType;
        private Address address = new Address();
    }

    /**
     * Postal address of the business entity.
     */
    @Data
    @NoArgsConstructor
    public static class Address {

        private String countryCode;
        private String cityName;
        private String poBox;
        private String poBoxPostalCode;
        private String streetName;
        private String houseNumber;
        private String streetPostalCode;
    }
}
