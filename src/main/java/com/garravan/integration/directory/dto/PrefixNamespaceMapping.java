package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Prefix namespace mapping.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PrefixNamespaceMapping implements Serializable {

    private String uRI;
    private String prefix;
}
