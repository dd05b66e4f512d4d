package com.garravan.irt.testing.integrationobject.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * New order expressions of an integration object's test and recording configurations; a null
 * expression clears the stored one.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class UpdateRecordingAndTestConfigOrderExpressionsRequest {

    private String testOrderExpression;
    private String recordingOrderExpression;
}
