package com.garravan.irt.common.model.integrationobjectanalyzer;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One finding of the analysis of an integration object (e.g. missing default adapter modules).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IntegrationObjectValidationResult implements Serializable {

    private ValidationType validationType;

    private Severity severity;

    private String message;
}
