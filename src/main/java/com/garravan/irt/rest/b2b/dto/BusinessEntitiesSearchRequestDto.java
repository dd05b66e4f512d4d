/*
 * Carries the JSON body of a business-entity search and turns it into service search criteria.
 * Lombok generates the getters, setters and toString, and toCriteria is the only logic. It copies
 * each of the eleven fields one-to-one onto a new BusinessEntitySearchCriteria with no validation,
 * trimming or defaulting. Every filtering and paging rule described in the schema is therefore
 * left to whatever consumes the criteria.
 */
package com.garravan.irt.rest.b2b.dto;

import com.garravan.irt.service.b2b.businessentities.dto.BusinessEntitySearchCriteria;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search request for B2B business entities (partner profiles or company/subsidiaries). Every filter field is
 * optional: a null or blank field is simply not applied. Text filters match case-insensitively as a substring
 * ("contains"). {@code limit} is the page size ({@code 0} returns all matches) and {@code offset} the number of
 * matches to skip.
 */
@Getter
@Setter
@ToString
@Schema(
    description = "Search request for B2B business entities (partner profiles or company/subsidiaries). All filter fields are optional; "
        + "a null or blank field is not applied. Text filters match case-insensitively as a substring (\"contains\")."
)
public class BusinessEntitiesSearchRequestDto {

    /**
     * Nothing in this class checks that the id is present; a missing value is copied into the
     * criteria as null.
     */
    @Schema(
        description = "Id of the agent to read business entities for. The read opens a live connection to the agent's SAP system.",
        requiredMode = Schema.RequiredMode.REQUIRED
    )
    private String agentId;

    @Schema(description = "Filter by display name (case-insensitive contains)", nullable = true)
    private String name;

    @Schema(description = "Filter by external id / TPM object name (case-insensitive contains)", nullable = true)
    private String externalId;

    @Schema(description = "Filter by short name (case-insensitive contains)", nullable = true)
    private String shortName;

    @Schema(description = "Filter by URL (case-insensitive contains)", nullable = true)
    private String url;

    @Schema(description = "Filter by country/region code (case-insensitive contains)", nullable = true)
    private String country;

    @Schema(description = "Filter by the user who created the entity (case-insensitive contains)", nullable = true)
    private String createdBy;

    @Schema(description = "Filter by the user who last modified the entity (case-insensitive contains)", nullable = true)
    private String lastModifiedBy;

    /**
     * Kept as a String rather than an enum, so any value, including one outside the four listed
     * types, passes through unchanged.
     */
    @Schema(
        description = "Filter by tracked object type, exact match. For partner profiles: CLOUD_TRADING_PARTNER or "
            + "CLOUD_COMMUNICATION_PARTNER; for company/subsidiaries: CLOUD_COMPANY_PROFILE or CLOUD_SUBSIDIARY.",
        nullable = true
    )
    private String trackedObjectType;

    /**
     * A primitive int, so an instance whose setter is never called keeps the Java default of 0,
     * which is the documented no-limit value.
     */
    @Schema(
        description = "Maximum number of entities to return (page size). 0 (or absent) means no limit (return "
            + "all matches).",
        defaultValue = "0"
    )
    private int limit;

    /**
     * Also a primitive int defaulting to 0, and a negative value is not rejected here but reaches
     * the criteria as is. With a limit of 20, the third page starts at offset 40.
     */
    @Schema(
        description = "Number of matching entities to skip before collecting the page. Must be >= 0 (a negative "
            + "value is rejected with 400). When limit is 0/absent (no limit) the full result is returned, so offset "
            + "does not affect the result. For standard page-by-page paging use a multiple of limit (offset = "
            + "pageIndex * limit). An offset past the end returns an empty page (not an error) with pageNumber 0.",
        defaultValue = "0"
    )
    private int offset;

    /**
     * Maps this wire DTO onto the search criteria consumed by the business entities service, agent id included.
     */
    public BusinessEntitySearchCriteria toCriteria() {
        // Builds a new criteria object on each call, and since the copied values are strings and
        // ints, later changes to this DTO do not reach criteria already returned. Blank text
        // filters stay blank strings rather than becoming null.
        BusinessEntitySearchCriteria criteria = new BusinessEntitySearchCriteria();
        criteria.setAgentId(agentId);
        criteria.setName(name);
        criteria.setExternalId(externalId);
        criteria.setShortName(shortName);
        criteria.setUrl(url);
        criteria.setCountry(country);
        criteria.setCreatedBy(createdBy);
        criteria.setLastModifiedBy(lastModifiedBy);
        criteria.setTrackedObjectType(trackedObjectType);
        criteria.setLimit(limit);
        criteria.setOffset(offset);
        return criteria;
    }
}
