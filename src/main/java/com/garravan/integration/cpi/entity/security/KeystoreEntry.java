package com.garravan.integration.cpi.entity.security;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An entry of the tenant keystore (KeystoreEntries: Alias, Type, Owner, ValidNotAfter ...).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KeystoreEntry {

    private String alias;
    private String type;
    private String owner;
    private String subjectDN;
    private Date validNotAfter;
    private Date lastModifiedTime;
}
