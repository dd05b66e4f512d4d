package com.garravan.irt.testing.rest.publicapi.v1.dto.polling;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 answer of a polling request cancellation.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class CancelPollingRequestResponseV1 {

    private String message;
}
