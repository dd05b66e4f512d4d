package com.garravan.integration.apimgmt.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key map entry meta data.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KeyMapEntryMetaData {

    private String name;
    private String scope;
    private boolean encrypted;
    private List<KeyMapEntryValue> keyMapEntryValues;
}
