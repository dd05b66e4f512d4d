package com.garravan.integration.directory.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The objects of a change list, by kind (here the communication channels).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChangeListGetObjectIdentifiersOut {

    @Builder.Default
    private List<CommunicationChannelID> communicationChannelID = new ArrayList<>();
}
