package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.common.model.enumeration.ProcessingType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the conversion needs to know about the ICO as a whole.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ICOParameters {

    private ProcessingType scenarioProcessingType;
    private boolean hasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings;
}
