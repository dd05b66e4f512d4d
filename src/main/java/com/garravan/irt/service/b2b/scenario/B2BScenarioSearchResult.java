/*
 * Holds one page of integration objects with the total match count, the 1-based page number (0 for
 * an empty page) and the page count, as filled by B2BScenarioReadService.
 */
package com.garravan.irt.service.b2b.scenario;

import com.garravan.irt.common.model.IntegrationObject;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class B2BScenarioSearchResult {

    private List<IntegrationObject> integrationObjects;
    private int totalCount;
    private int pageNumber;
    private int totalPages;

}
