package com.garravan.irt.testing.testcase.creation.domain;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TestCaseSourceDataType;

import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * The description templates of a test case's source of data, per kind of source and platform. A
 * CPI description names the iFlow and its deployed version, a PRO one the scenario header; both
 * name the system and the date the data was taken. Kinds without an entry get no description.
 */
public final class SourceOfDataDescriptionConfig {

    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    private SourceOfDataDescriptionConfig() {
    }

    public static Map<TestCaseSourceDataType, SourceOfDataDescriptionCreatorPerPlatform> testCaseSourceDataTypeToSourceOfDataTemplatePerPlatform() {
        Map<TestCaseSourceDataType, SourceOfDataDescriptionCreatorPerPlatform> result = new EnumMap<>(TestCaseSourceDataType.class);
        result.put(TestCaseSourceDataType.TESTING_RESULTS, new SourceOfDataDescriptionCreatorPerPlatform()
            .with(Platform.CPI, (sourceOfData, agent) -> cpiDescription("Testing results", sourceOfData, agent))
            .with(Platform.PRO, (sourceOfData, agent) -> proDescription("Testing results", sourceOfData, agent)));
        result.put(TestCaseSourceDataType.ALERT, new SourceOfDataDescriptionCreatorPerPlatform()
            .with(Platform.CPI, (sourceOfData, agent) -> cpiDescription("Alert", sourceOfData, agent))
            .with(Platform.PRO, (sourceOfData, agent) -> proDescription("Alert", sourceOfData, agent)));
        return result;
    }

    private static String cpiDescription(String kind, SourceOfData sourceOfData, Agent agent) {
        return String.format("%s of iFlow %s (version %s) on %s%s", kind, sourceOfData.getIntegrationObjectName(),
            sourceOfData.getDeployedVersion(), agent.getSystemId(), dateSuffix(sourceOfData));
    }

    private static String proDescription(String kind, SourceOfData sourceOfData, Agent agent) {
        return String.format("%s of scenario %s on %s%s", kind, sourceOfData.getIntegrationObjectName(), agent.getSystemId(), dateSuffix(sourceOfData));
    }

    private static String dateSuffix(SourceOfData sourceOfData) {
        return sourceOfData.getCreationDate() != null ? ", " + DATE_FORMAT.format(sourceOfData.getCreationDate()) : "";
    }
}
