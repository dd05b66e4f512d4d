package com.garravan.irt.common.dto.response;

import java.util.ArrayList;
import java.util.List;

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

    private List<String> testRunIdsForReportRebuilding = new ArrayList<>();
}
