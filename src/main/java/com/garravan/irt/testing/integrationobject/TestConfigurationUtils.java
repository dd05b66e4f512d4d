package com.garravan.irt.testing.integrationobject;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Checks shared by the test and recording configurations of integration objects.
 */
public final class TestConfigurationUtils {

    private TestConfigurationUtils() {
    }

    /**
     * Including run steps needs at least one step in the filter, since an empty inclusion would
     * leave nothing to compare or record; the filter is not used when only finishing run steps
     * are taken.
     */
    public static void validateRunStepsSelectionStrategy(
        RunStepsSelectionStrategy runStepsSelectionStrategy,
        Set<String> runStepsFilter,
        boolean useOnlyFinishingRunSteps
    ) {
        if (useOnlyFinishingRunSteps) {
            return;
        }
        if (RunStepsSelectionStrategy.INCLUDE_RUN_STEPS.equals(runStepsSelectionStrategy) && CollectionUtils.isEmpty(runStepsFilter)) {
            throw new ApplicationException("At least one run step must be selected when run steps are included");
        }
    }
}
