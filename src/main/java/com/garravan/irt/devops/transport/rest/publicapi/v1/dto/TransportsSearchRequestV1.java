/*
 * Request body for searching transports that turns its filter fields into a
 * TransportSearchCriteria for one organization. Only toTransportSearchCriteria reads the fields,
 * and ticketsFilter and initTransportItems are not part of that conversion.
 */
package com.garravan.irt.devops.transport.rest.publicapi.v1.dto;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.util.IrtUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

@FieldDefaults(level = PRIVATE)
@Getter
@Setter
@ToString
@Schema(description = "Transports search request. List of transport ids will be overridden by transports " +
        "found from result of tickets search if ticketsFilter is defined")
public class TransportsSearchRequestV1 {

    @Schema(defaultValue = "[]")
    List<String> transportIds;

    /**
     * Not read by toTransportSearchCriteria.
     */
    TicketsFilterForTransportsSearchV1 ticketsFilter;

    @Schema(defaultValue = "[]")
    List<String> technicalTransportIds;

    @Schema(defaultValue = "[]")
    Set<TransportStatus> transportStatuses;

    @Schema(nullable = true)
    String groupId;

    @Schema(nullable = true)
    String batchId;

    @Schema(nullable = true)
    String landscapeId;

    @Schema(nullable = true)
    Boolean active;

    /**
     * A primitive, so an omitted value deserializes as false rather than null.
     */
    @Schema(defaultValue = "false")
    boolean initTransportItems;

    /**
     * The organization id passed in scopes the criteria, and the request carries no organization
     * of its own. Each collection goes through IrtUtils.nullIfEmpty before reaching the builder,
     * while groupId, landscapeId and active are copied as they are.
     */
    public TransportSearchCriteria toTransportSearchCriteria(String organizationId) {
        // The single batchId becomes a one-element batchIds list, or null when absent. For
        // example, batchId "b1" gives ["b1"].
        return TransportSearchCriteria.builder(organizationId)
            .transportIds(IrtUtils.nullIfEmpty(transportIds))
            .technicalTransportIds(IrtUtils.nullIfEmpty(technicalTransportIds))
            .transportStatuses(IrtUtils.nullIfEmpty(transportStatuses))
            .groupId(groupId)
            .batchIds(batchId != null ? Collections.singletonList(batchId) : null)
            .landscapeId(landscapeId)
            .active(active)
            .build();
    }
}
