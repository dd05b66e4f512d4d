package com.garravan.irt.common.model.testingtool.dto;

import com.garravan.irt.common.model.IntegrationObject;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One page of integration objects selected by a filter, with the count of all objects the filter
 * selects.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class GetIntegrationObjectsByFilterResponse {

    private Integer totalCountOfIntegrationObjects;
    private List<IntegrationObject> integrationObjects;
}
