package com.garravan.irt.rest.b2b.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A page of business entities matching a search request, plus paging metadata. {@code totalCount} is the number of
 * entities matching the filter before paging; {@code businessEntities} is the slice of that result on the requested
 * page (or all of it when no limit is applied). Pages are numbered from 1 and {@code totalPages} is
 * {@code ceil(totalCount / limit)}; an empty page has {@code pageNumber = 0}.
 */
@Getter
@Setter
@ToString
@Schema(description = "A page of B2B business entities matching the search request, with paging metadata.")
public class BusinessEntitiesSearchResponseDto {

    @Schema(description = "The business entities on the requested page (after filtering and paging).")
    private List<BusinessEntityDto> businessEntities;

    @Schema(description = "Total number of entities matching the filter, before paging.")
    private int totalCount;

    /**
     * Example: totalCount 25, limit 10, offset 10 gives pageNumber 2.
     */
    @Schema(
        description = "1-based number of the page the returned entities sit on; 0 when the page is empty (no "
            + "matches, or an offset past the end). 1 when no limit is applied and there are matches. Always between "
            + "0 and totalPages."
    )
    private int pageNumber;

    /**
     * Example: totalCount 25, limit 10 gives ceil(2.5) = 3 pages.
     */
    @Schema(
        description = "Total number of pages for the current limit, i.e. ceil(totalCount / limit). 1 when no "
            + "limit is applied and there are matches; 0 when there are no matches."
    )
    private int totalPages;
}
