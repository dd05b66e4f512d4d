package com.garravan.integration.tpm.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The version of a Trading Partner Management object: the group of its versions and the tag of this version
 * ("Draft", "Active" ...).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VersionInfo implements Serializable {

    private String versionGroup;
    private String versionTag;
    private String versionNumber;
}
