package com.garravan.integration.directory.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Business component.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BusinessComponent {

    private CommunicationComponentID businessComponentID;
    private String description;
    private AdministrativeData administrativeData;
}
