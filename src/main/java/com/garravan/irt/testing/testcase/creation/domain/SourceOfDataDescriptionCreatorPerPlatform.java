package com.garravan.irt.testing.testcase.creation.domain;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.enumeration.Platform;

import java.util.EnumMap;
import java.util.function.BiFunction;

/**
 * For one kind of source data, the function per platform that writes the readable description of
 * where a test case's messages came from.
 */
public class SourceOfDataDescriptionCreatorPerPlatform extends EnumMap<Platform, BiFunction<SourceOfData, Agent, String>> {

    public SourceOfDataDescriptionCreatorPerPlatform() {
        super(Platform.class);
    }

    public SourceOfDataDescriptionCreatorPerPlatform with(Platform platform, BiFunction<SourceOfData, Agent, String> descriptionCreator) {
        put(platform, descriptionCreator);
        return this;
    }
}
