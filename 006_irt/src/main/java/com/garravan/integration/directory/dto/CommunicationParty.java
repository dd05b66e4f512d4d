package com.garravan.integration.directory.dto;

import com.garravan.integration.tpm.entity.AdministrativeData;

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
public class CommunicationParty {

    private AdministrativeData administrativeData;
}
