/*
 * Holds the paging, sorting and filter criteria that a client sends for a transport search, using
 * upper-case JSON names for the filter fields. toTransportFilter turns one request into a
 * TransportFilter for a given organization by copying matching properties with ModelMapper.
 */
package com.garravan.irt.common.dto.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TransportFilter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.modelmapper.ModelMapper;
import org.modelmapper.TypeMap;
import org.modelmapper.convention.MatchingStrategies;

@ToString
@Setter
@Getter
public class TransportFilterRequest {

    private List<SortEntity> sortEntities;
    /**
     * These page counts are primitives, so they are 0 when the JSON omits them.
     */
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;

    @JsonProperty("TECHNICAL_TRANSPORT_ID")
    private String technicalTransportId;

    @JsonProperty("STATUS")
    private String status;

    @JsonProperty("SHOW_ONLY_PENDING")
    private boolean showOnlyPending;

    @JsonProperty("TECHNICAL_TICKET_ID_OR_NAME")
    private String technicalTicketIdOrName;

    @JsonProperty("LANDSCAPE_NAME")
    private String landscapeName;

    @JsonProperty("IMPORTED_BY")
    private String importedBy;

    @JsonProperty("ASSIGNED_REVIEWER")
    private String assignedReviewer;

    @JsonProperty("PLATFORM")
    private String platform;

    @JsonProperty("NAME")
    private String name;

    @JsonProperty("EXTERNAL_ID")
    private String externalId;

    @JsonProperty("BATCH_ID")
    private String batchId;

    @JsonProperty("TRANSPORT_TYPE")
    private String transportType;

    /**
     * ACTIVE, VALID and SCHEDULED are kept as strings, so an omitted value stays null instead of
     * becoming false the way SHOW_ONLY_PENDING does.
     */
    @JsonProperty("ACTIVE")
    private String activeStr;

    @JsonProperty("VALID")
    private String validStr;

    @JsonProperty("SCHEDULED")
    private String scheduledStr;

    @JsonProperty("SCHEDULED_BY")
    private String scheduledBy;

    /**
     * Each call builds its own ModelMapper, so the STRICT setting stays local to this conversion.
     * The organization id goes in through the TransportFilter constructor, and the request's
     * properties are then mapped onto that instance. A null request fails with a
     * NullPointerException at the type-map call.
     */
    public static TransportFilter toTransportFilter(TransportFilterRequest transportFilterRequest, String organizationId) {
        ModelMapper modelMapper = new ModelMapper();
        TransportFilter transportFilter = new TransportFilter(organizationId);
        TypeMap<TransportFilterRequest, TransportFilter> transportFilterRequestToTransportFilter = transportFilterRequest.createTransportFilterTypeMap(modelMapper);
        transportFilterRequestToTransportFilter.map(transportFilterRequest, transportFilter);
        return transportFilter;
    }

    private TypeMap<TransportFilterRequest, TransportFilter> createTransportFilterTypeMap(ModelMapper modelMapper) {
        // The matching strategy has to be set before createTypeMap, because the implicit property
        // mappings are worked out when the type map is created. With STRICT, only properties whose
        // names match exactly are copied.
        modelMapper.getConfiguration().setMatchingStrategy(MatchingStrategies.STRICT);
        return modelMapper.createTypeMap(TransportFilterRequest.class, TransportFilter.class);
    }
}
