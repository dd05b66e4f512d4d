/*
 * Handles composite B2B scenario identifiers of the form "agreement|transaction" and the naming
 * rules around B2B scenarios. The extract and build methods all go through splitSource, which
 * rejects any input without a '|' before indexing into the parts. A separate check rejects agents
 * whose B2B functions flag is off.
 */
package com.garravan.irt.util;

import com.garravan.irt.common.model.Agent;

public class TpmUtils {

    private static final String B2B_DELIMITER = "|";

    /**
     * Returns the text before the first '|', for example "A1" from "A1|T9".
     */
    public static String extractAgreementIdFromSource(String compositeB2bScenarioId) {
        return splitSource(compositeB2bScenarioId)[0];
    }

    public static String extractTransactionIdFromSource(String compositeB2bScenarioId) {
        return splitSource(compositeB2bScenarioId)[1];
    }

    /**
     * Keeps the transaction part of the source but swaps in the given agreement version, for
     * example "V2" and "A1|T9" give "V2|T9".
     */
    public static String buildB2BScenarioExternalVersionId(String agreementVersionId, String scenarioSource) {
        return "%s|%s".formatted(agreementVersionId, extractTransactionIdFromSource(scenarioSource));
    }

    private static String[] splitSource(String compositeB2bScenarioId) {
        if (compositeB2bScenarioId == null || !compositeB2bScenarioId.contains(B2B_DELIMITER)) {
            throw new IllegalStateException("Invalid B2B Scenario source format: " + compositeB2bScenarioId);
        }
        // The limit of 2 splits only on the first '|', so "A|B|C" gives "A" and "B|C", and "A|"
        // still gives two parts, the second empty, so index 1 never runs past the array.
        return compositeB2bScenarioId.split("\\|", 2);
    }

    public static void validateEnableB2bFunctions(Agent agent) {
        // Throws when the agent's additional data has the flag turned off.
        if (!agent.getDeserializedAdditionalData().isEnableB2bFunctions()) {
            throw new IllegalArgumentException("'Create/Manage Functions' are disabled for the agent");
        }
    }

    //Replaces every character other than letters, digits, '-' and '.' with '_'.
    public static String makeAlphanumericWithUnderscore(String string) {
        return string.replaceAll("[^a-zA-Z0-9-.]", "_");
    }

    //A leading "MAG" becomes "CIF"; any other name gets a "CIF:" prefix.
    public static String changeB2BScenarioNameIfNeeds(String b2bScenarioName) {
        if (b2bScenarioName.startsWith("MAG")) {
            return b2bScenarioName.replaceFirst("MAG", "CIF");
        } else {
            return "CIF:%s".formatted(b2bScenarioName);
        }
    }
}
