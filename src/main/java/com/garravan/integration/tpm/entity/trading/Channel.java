package com.garravan.integration.tpm.entity.trading;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Channel.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Channel implements Serializable {

    private String id;
    private String alias;
    private String name;
    private String rawPayload;
    private String direction;
    private String adapterType;
}
