package com.garravan.irt.devops.transport.validation;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Outcome of the validation of a transport: valid, or the errors found.
 */
@Getter
@Setter
@ToString
public class TransportValidationResult {

    private boolean valid;
    private List<String> validationErrors = new ArrayList<>();
    private List<String> validationWarnings = new ArrayList<>();

    public static TransportValidationResult valid() {
        TransportValidationResult transportValidationResult = new TransportValidationResult();
        transportValidationResult.setValid(true);
        return transportValidationResult;
    }
}
