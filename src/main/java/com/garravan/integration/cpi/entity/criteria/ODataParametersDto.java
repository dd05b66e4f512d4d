package com.garravan.integration.cpi.entity.criteria;

/**
 * OData query options of a paged request: $filter, whether to ask for the inline count, $skip
 * and $top.
 */
public record ODataParametersDto(String filter, boolean inlineCount, int skip, int top) {
}
