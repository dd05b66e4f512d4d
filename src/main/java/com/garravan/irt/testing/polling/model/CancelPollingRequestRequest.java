package com.garravan.irt.testing.polling.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Asks to cancel a running polling request; test runs already polled keep their results.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CancelPollingRequestRequest {

    private String pollingRequestId;
}
