package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The value of an adapter attribute of a communication channel.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PropertyValue implements Serializable {

    private String value;
    private boolean isEncrypted;
}
