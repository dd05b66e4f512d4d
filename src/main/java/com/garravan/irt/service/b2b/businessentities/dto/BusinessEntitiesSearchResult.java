/*
 * One page of business entity search results, with the total match count, current page number and
 * page count next to the entities.
 */
package com.garravan.irt.service.b2b.businessentities.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class BusinessEntitiesSearchResult {

    private List<BusinessEntity> businessEntities;
    private int totalCount;
    private int pageNumber;
    private int totalPages;
}
