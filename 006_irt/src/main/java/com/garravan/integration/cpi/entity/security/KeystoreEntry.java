package com.garravan.integration.cpi.entity.security;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Keystore entry.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KeystoreEntry {

    private String alias;
}
