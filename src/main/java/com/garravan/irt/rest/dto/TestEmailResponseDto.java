package com.garravan.irt.rest.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Outcome of a test email: success, or the error message of the failed send.
 */
@Getter
@Setter
@ToString
public class TestEmailResponseDto {

    private boolean success;
    private String errorMessage;
}
