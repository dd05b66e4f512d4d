/*
 * Response bean for the B2B scenario search: one page of mapped scenarios plus the total match
 * count and page figures that let a client page through the rest.
 */
package com.garravan.irt.rest.publicapi.v1.dto.b2bscenario;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Schema(description = "A page of B2B scenarios matching the search request, with paging metadata.")
public class B2BScenarioSearchResponseV1 {

    @Schema(description = "The B2B scenarios on the requested page (after filtering and paging).")
    private List<B2BScenarioV1> b2bScenarios;

    @Schema(description = "Total number of scenarios matching the filter, before paging.")
    private int totalCount;

    @Schema(description = "1-based number of the page the returned scenarios sit on; 0 when the page is empty (no matches, " +
            "or an offset past the end). 1 when no limit is applied and there are matches. Always between 0 and totalPages.")
    private int pageNumber;

    /**
     * Example: totalCount 45 with limit 20 gives ceil(2.25) = 3 pages; with no matches it is 0
     * whatever the limit.
     */
    @Schema(description = "Total number of pages for the current limit, i.e. ceil(totalCount / limit). 1 when no limit is " +
            "applied and there are matches; 0 when there are no matches.")
    private int totalPages;
}
