package com.garravan.integration.directory.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Change list get object identifiers out.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChangeListGetObjectIdentifiersOut {

    private CommunicationChannelID communicationChannelID;
}
