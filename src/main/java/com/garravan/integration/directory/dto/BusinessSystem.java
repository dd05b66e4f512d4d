package com.garravan.integration.directory.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Business system.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BusinessSystem {

    private CommunicationComponentID businessSystemID;
    private String description;
    private AdministrativeData administrativeData;
}
