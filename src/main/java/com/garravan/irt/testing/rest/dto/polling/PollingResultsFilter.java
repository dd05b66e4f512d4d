package com.garravan.irt.testing.rest.dto.polling;

import com.garravan.irt.testing.polling.model.GlobalPollingRequestStatus;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Narrows the listed polling requests of the caller's organization; an empty filter lists all.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class PollingResultsFilter {

    private List<String> pollingRequestIds;
    private List<GlobalPollingRequestStatus> statuses;
}
