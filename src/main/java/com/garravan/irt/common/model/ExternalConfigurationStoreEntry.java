package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A configuration kept as a payload outside its owner's row (test and recording configurations,
 * migration settings, organization progress ...).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class ExternalConfigurationStoreEntry extends AbstractEntity {

    private String organizationId;

    private ExternalConfigurationStoreEntryType entryType;

    @ToString.Exclude
    private byte[] payload;

    private int payloadSize;

    private Date creationDate;
}
