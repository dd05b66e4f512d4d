package com.garravan.irt.common.dto.response;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Test runs whose reports must be rebuilt after messages were deleted.
 */
@Getter
@Setter
@ToString
public class DeleteMessagesResponse {

    private Set<String> testRunIdsForReportRebuilding = new LinkedHashSet<>();
}
