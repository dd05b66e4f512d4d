package com.garravan.integration.directory.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Communication party.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CommunicationParty implements Serializable {

    private String partyID;
    private String description;
    private AdministrativeData administrativeData;
}
