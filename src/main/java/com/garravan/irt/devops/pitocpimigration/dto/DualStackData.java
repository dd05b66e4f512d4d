/*
 * Holds what was gathered for one agent: its receiver determination, its sender agreement, its
 * receiver agreements, and the interface determinations matched to sender/receiver pairs. Lombok
 * generates the accessors, the constructors and toString. getDistinctInterfaceDeterminations
 * reduces the matched entries to one determination per ID.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import com.garravan.integration.directory.dto.InterfaceDetermination;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ReceiverDetermination;
import com.garravan.irt.common.model.IntegrationObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class DualStackData {

    private String agentId;
    private ReceiverDetermination receiverDetermination;
    private IntegrationObject senderAgreement;
    private List<IntegrationObject> receiverAgreements;
    /**
     * Several entries may share one interface determination, each matched for a different
     * sender/receiver pair.
     */
    private List<MatchedInterfaceDetermination> matchedInterfaceDeterminations;

    /**
     * The list must be set before this is called, because the loop dereferences it and the
     * no-argument constructor leaves it null.
     */
    public List<InterfaceDetermination> getDistinctInterfaceDeterminations() {
        // The LinkedHashMap with putIfAbsent keeps the first entry for each ID in list order. For
        // example, matches with IDs A, B, A yield [A, B], holding the first A's determination.
        Map<MessageHeaderID, InterfaceDetermination> distinctById = new LinkedHashMap<>();
        for (MatchedInterfaceDetermination interfaceDetermination : matchedInterfaceDeterminations) {
            distinctById.putIfAbsent(interfaceDetermination.getInterfaceDetermination().getInterfaceDeterminationID(), interfaceDetermination.getInterfaceDetermination());
        }
        return new ArrayList<>(distinctById.values());
    }


}
