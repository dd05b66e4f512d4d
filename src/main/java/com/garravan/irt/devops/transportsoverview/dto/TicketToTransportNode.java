/*
 * Data holder for one ticket-to-transport entry in a transports overview. Successor nodes are kept
 * in a list on each node, so nodes can be linked into a tree. Lombok generates the constructors,
 * builder and accessors. Equality and hash code use only ticketToTransportId, so two nodes with
 * the same id are equal even when their other fields differ.
 */
package com.garravan.irt.devops.transportsoverview.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transportsoverview.domain.TicketToTransportId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
@EqualsAndHashCode(of = {"ticketToTransportId"})
public class TicketToTransportNode {
    private TicketToTransportId ticketToTransportId;
    private String technicalTicketId;
    private String technicalTransportId;
    private String status;
    private Date creationDate;
    private String landscapeName;
    private Date importedDate;
    private String fullPath;
    private List<TicketToTransportNode> nextTicketAndVerticalSuccessorNodes;

    // Sets importedDate to the end date of the transport's import process, parsed from the
    // serialized additional data. If the parsed data or its import process info is null,
    // importedDate keeps its current value.
    @JsonIgnore
    public void initImportedDate(String additionalDataInput) {
        Transport.AdditionalData additionalData = Transport.deserializeAdditionalData(additionalDataInput);
        if (Optional.ofNullable(additionalData).isPresent() &&
                Optional.ofNullable(additionalData.getImportProcessInfo()).isPresent()) {
            importedDate = additionalData.getImportProcessInfo().getEndDate();
        }
    }

    // Replaces the generated getter so the list is created on first access. This also covers a
    // null set by the builder or a constructor, so callers can add successors without checking for
    // null.
    public List<TicketToTransportNode> getNextTicketAndVerticalSuccessorNodes() {
        if (nextTicketAndVerticalSuccessorNodes == null) {
            nextTicketAndVerticalSuccessorNodes = new ArrayList<>();
        }
        return nextTicketAndVerticalSuccessorNodes;
    }
}
