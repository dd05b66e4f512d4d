package com.garravan.irt.dao.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The trial SAP passport certificate as stored in its JSON file: the certificate name, the
 * password of its key store and the key store itself, Base64-encoded.
 */
@Getter
@Setter
@NoArgsConstructor
public class GarravanTrialPassportContainer {

    private String name;
    private String password;
    private String cert;
}
