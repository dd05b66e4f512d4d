package com.garravan.integration.apimgmt.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One record of a key value map (KeyMapEntryValues: map_name, name, value).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KeyMapEntryValue {

    private String mapName;
    private String name;
    private String value;
}
