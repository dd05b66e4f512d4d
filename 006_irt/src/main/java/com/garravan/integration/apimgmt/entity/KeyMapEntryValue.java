package com.garravan.integration.apimgmt.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key map entry value.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KeyMapEntryValue {

    private String name;
}
