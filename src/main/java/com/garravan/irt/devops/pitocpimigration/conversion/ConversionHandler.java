package com.garravan.irt.devops.pitocpimigration.conversion;

import java.util.List;

/**
 * One stage of the conversion of an ICO into the iFlow graph: it adds its steps to the result and returns the
 * inputs of the next stage (one per branch; empty when the branch ends here).
 */
public abstract class ConversionHandler extends ConversionHandlerOperations {

    public abstract List<ConversionInputData> handle(MainProcessConversionResult mainProcessConversionResult,
                                                     ConversionInputData conversionInputData);
}
