package com.garravan.irt.common.util;

import java.util.Map;

/**
 * Default values of the assistant (bot) settings.
 */
public final class GarravanBotUtils {

    public static final String ENABLE_GARRAVAN_BOT_PROPERTY = "enableGarravanBot";
    public static final String OPEN_AI_DEFAULT_MODEL_PROPERTY = "openAiDefaultModel";
    public static final String OPEN_AI_DEFAULT_TEMPERATURE_PROPERTY = "openAiDefaultTemperature";

    public static final String OPEN_AI_DEFAULT_MODEL_DEFAULT_VALUE = "gpt-4.1";
    public static final String OPEN_AI_DEFAULT_TEMPERATURE_DEFAULT_VALUE = "1.0";

    private GarravanBotUtils() {
    }

    /**
     * Only fills keys that are absent, so a stored value, even null, is kept.
     */
    public static void enrichPropertiesWithDefaultValues(Map<String, Object> propertyMap) {
        propertyMap.putIfAbsent(ENABLE_GARRAVAN_BOT_PROPERTY, "false");
        propertyMap.putIfAbsent(OPEN_AI_DEFAULT_MODEL_PROPERTY, OPEN_AI_DEFAULT_MODEL_DEFAULT_VALUE);
        propertyMap.putIfAbsent(OPEN_AI_DEFAULT_TEMPERATURE_PROPERTY, OPEN_AI_DEFAULT_TEMPERATURE_DEFAULT_VALUE);
    }
}
