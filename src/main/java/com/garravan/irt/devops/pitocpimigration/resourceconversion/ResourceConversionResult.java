package com.garravan.irt.devops.pitocpimigration.resourceconversion;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the conversion of one ESR resource produced: the file for the iFlow bundle (its path and payload).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResourceConversionResult {

    private ResourceType type;
    private String resourcePath;
    private byte[] payload;
}
