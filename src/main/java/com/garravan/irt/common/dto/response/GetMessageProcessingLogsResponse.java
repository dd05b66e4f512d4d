package com.garravan.irt.common.dto.response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One page of message processing logs with the total count.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GetMessageProcessingLogsResponse {

    private Integer totalCount;
    private List<Map<String, Object>> messageProcessingLogs = new ArrayList<>();
}
