/*
 * Holds a test case record and the static helpers that fill its derived fields in batch from
 * related data. The raw additionalData JSON string is the stored form.
 * getDeserializedAdditionalData lazily parses it into a cached AdditionalData object, and
 * setAdditionalData clears that cache. The fill methods index the given test cases by id and then
 * attach agent objects, inbound and outbound counters, or linked test objects and suites. The date
 * checks read the migration flag and the source creation date from the parsed additional data.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.Utils;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.projection.Counter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONObject;

import tools.jackson.core.JacksonException;

/**
 * Lombok generates accessors for all fields, but toString prints only the fields marked with
 * ToString.Include plus the superclass output. The explicit setAdditionalData below takes the
 * place of the generated setter for that field.
 */
@Getter
@Setter
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
public class TestCase extends AbstractEntity {

    @ToString.Include
    private String agentObjectId;
    @ToString.Include
    private Date creationDate;
    private String createdBy;
    @ToString.Include
    private ProcessingType processingType;
    @ToString.Include
    private String title;
    @ToString.Include
    private TestCaseType testCaseType = TestCaseType.REGRESSION;
    @ToString.Include
    private boolean hasConfidentialData;
    private String agentSystemId;
    private String message;
    private String partner;

    @JsonIgnore
    private String organizationId;
    private String landscapeId;

    /**
     * The persisted JSON form of the extra data. Keep it in step with deserializedAdditionalData
     * through setAdditionalData and serializeAdditionalData.
     */
    private String additionalData;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private IntegrationObject agentObject;
    private TrimmedAgentObject agentObjectTrimmedData;
    private int receivedInboundCount;
    private int receivedOutboundCount;
    private int testRunsCount;
    private int testObjectsCount;
    private int testSuitesCount;
    private TestRunStatus lastTestRunStatus;
    private int lastTestRunDuration;
    @Deprecated
    private List<IntegrationObject> testObjects;
    private List<TrimmedData> testObjectsTrimmedDataList;

    @Deprecated
    private List<TestingTemplate> testSuites;
    private List<TrimmedData> testSuitesTrimmedDataList;
    private LandscapeShortInfo landscape;

    /**
     * Writes the typed object out with jsonMapper and wraps any Jackson failure in
     * DataSerializationException, keeping the original as its cause.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for TestCase model.", additionalData), ex);
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null input gives a fresh AdditionalData with default values rather than null, so
            // migratedFromProToCpi reads false and the source creation date reads null.
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class) : new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for TestCase model.", serializedAdditionalData), ex);
        }
    }

    public static void fillAgentObjects(List<TestCase> testCases, List<IntegrationObject> integrationObjects) {
        Map<String, IntegrationObject> idToIntegrationObjectMap = Utils.buildIdToObjectMap(integrationObjects, AbstractEntity::getId);
        for (TestCase testCase : testCases) {
            // Each case is assigned whatever the map returns for its agentObjectId, so a case
            // whose object is not in the list gets null.
            testCase.setAgentObject(idToIntegrationObjectMap.get(testCase.getAgentObjectId()));
        }
    }

    public static void fillInboundCount(List<TestCase> testCases, List<Counter> inboundCounters) {
        Map<String, TestCase> idToTestCaseMap = Utils.buildIdToObjectMap(testCases, AbstractEntity::getId);

        for (Counter counter : inboundCounters) {
            // Counters for ids not in testCases are skipped. A case with no matching counter keeps
            // its current receivedInboundCount.
            if (idToTestCaseMap.containsKey(counter.getEntityId())) {
                idToTestCaseMap.get(counter.getEntityId()).setReceivedInboundCount(counter.getCount());
            }
        }
    }

    public static void fillOutboundCount(List<TestCase> testCases, List<Counter> outboundCounters) {
        Map<String, TestCase> idToTestCaseMap = Utils.buildIdToObjectMap(testCases, AbstractEntity::getId);

        for (Counter counter : outboundCounters) {
            // The outbound count follows the same rules: counters for unknown ids are ignored, and
            // cases without a counter keep their current value.
            if (idToTestCaseMap.containsKey(counter.getEntityId())) {
                idToTestCaseMap.get(counter.getEntityId()).setReceivedOutboundCount(counter.getCount());
            }
        }
    }

    public static void fillTestObjects(
        List<TestCase> testCases,
        List<IntegrationObject> testObjects,
        List<TestObjectToTestCaseLink> testObjectToTestCaseLinks
    ) {
        // Giving each case a new empty list first means a case with no links ends with an empty
        // list rather than null. It also keeps a repeated call from adding to the results of an
        // earlier one.
        for (TestCase testCase : testCases) {
            testCase.setTestObjects(new ArrayList<>());
        }
        Map<String, TestCase> idToTestCaseMap = Utils.buildIdToObjectMap(testCases, AbstractEntity::getId);
        Map<String, IntegrationObject> idToTestObjectMap = Utils.buildIdToObjectMap(testObjects, AbstractEntity::getId);
        for (TestObjectToTestCaseLink testObjectToTestCaseLink : testObjectToTestCaseLinks) {
            // A link is used only when both its test case id and its test object id are present in
            // the given lists. A link that appears twice adds the object twice.
            if (idToTestCaseMap.containsKey(testObjectToTestCaseLink.getTestCaseId()) && idToTestObjectMap.containsKey(testObjectToTestCaseLink.getTestIntegrationObjectId())) {
                idToTestCaseMap.get(testObjectToTestCaseLink.getTestCaseId()).getTestObjects().add(idToTestObjectMap.get(testObjectToTestCaseLink.getTestIntegrationObjectId()));
            }
        }
    }

    public static void fillTestObjectsTrimmedDataList(
        List<TestCase> testCases,
        List<IntegrationObject> testObjects,
        List<TestObjectToTestCaseLink> testObjectToTestCaseLinks
    ) {
        for (TestCase testCase : testCases) {
            testCase.setTestObjectsTrimmedDataList(new ArrayList<>());
        }
        Map<String, TestCase> idToTestCaseMap = Utils.buildIdToObjectMap(testCases, AbstractEntity::getId);
        Map<String, TrimmedData> idToTestObjectMap = new HashMap<>();
        // One TrimmedData of id and entity title is built per test object, so every case linked to
        // the same object shares that single instance.
        for (IntegrationObject testObject : testObjects) {
            idToTestObjectMap.put(testObject.getId(), new TrimmedData(testObject.getId(), testObject.getEntityTitle()));
        }
        for (TestObjectToTestCaseLink testObjectToTestCaseLink : testObjectToTestCaseLinks) {
            if (idToTestCaseMap.containsKey(testObjectToTestCaseLink.getTestCaseId()) && idToTestObjectMap.containsKey(testObjectToTestCaseLink.getTestIntegrationObjectId())) {
                idToTestCaseMap.get(testObjectToTestCaseLink.getTestCaseId()).getTestObjectsTrimmedDataList().add(idToTestObjectMap.get(testObjectToTestCaseLink.getTestIntegrationObjectId()));
            }
        }
    }

    public static void fillTestingTemplates(
        List<TestCase> testCases,
        List<TestingTemplate> testingTemplates,
        List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks
    ) {
        // The suite lists are reset before filling, for the same reason as in fillTestObjects.
        for (TestCase testCase : testCases) {
            testCase.setTestSuites(new ArrayList<>());
        }
        Map<String, TestCase> idToTestCaseMap = Utils.buildIdToObjectMap(testCases, AbstractEntity::getId);
        Map<String, TestingTemplate> idToTestingTemplateMap = Utils.buildIdToObjectMap(testingTemplates, AbstractEntity::getId);
        for (TestingTemplateToTestCaseLink testingTemplateToTestCaseLink : testingTemplateToTestCaseLinks) {
            if (idToTestCaseMap.containsKey(testingTemplateToTestCaseLink.getTestCaseId()) && idToTestingTemplateMap.containsKey(testingTemplateToTestCaseLink.getTestingTemplateId())) {
                idToTestCaseMap.get(testingTemplateToTestCaseLink.getTestCaseId()).getTestSuites().add(idToTestingTemplateMap.get(testingTemplateToTestCaseLink.getTestingTemplateId()));
            }
        }
    }

    public static void fillTestSuitesTrimmedDataList(
        List<TestCase> testCases,
        List<TestingTemplate> testingTemplates,
        List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks
    ) {
        for (TestCase testCase : testCases) {
            testCase.setTestSuitesTrimmedDataList(new ArrayList<>());
        }
        Map<String, TestCase> idToTestCaseMap = Utils.buildIdToObjectMap(testCases, AbstractEntity::getId);
        Map<String, TrimmedData> idToTestingTemplateMap = new HashMap<>();
        for (TestingTemplate testingTemplate : testingTemplates) {
            // Suites are trimmed to their id and getTitle, and each TrimmedData instance is shared
            // by all cases linked to that template.
            idToTestingTemplateMap.put(testingTemplate.getId(), new TrimmedData(testingTemplate.getId(), testingTemplate.getTitle()));
        }
        for (TestingTemplateToTestCaseLink testingTemplateToTestCaseLink : testingTemplateToTestCaseLinks) {
            if (idToTestCaseMap.containsKey(testingTemplateToTestCaseLink.getTestCaseId()) && idToTestingTemplateMap.containsKey(testingTemplateToTestCaseLink.getTestingTemplateId())) {
                idToTestCaseMap.get(testingTemplateToTestCaseLink.getTestCaseId()).getTestSuitesTrimmedDataList().add(idToTestingTemplateMap.get(testingTemplateToTestCaseLink.getTestingTemplateId()));
            }
        }
    }

    /**
     * Left out of JSON because a property that returns the object itself would make Jackson
     * serialize it again and again without end.
     */
    @JsonIgnore
    public TestCase getSelf() {
        return this;
    }

    public boolean isNotMigratedFromPiOrSourceTestCaseOrCurrentTestCaseCreatedEarlierThan30DaysAgo(Date currentDate) {
        AdditionalData deserializedAdditionalData = getDeserializedAdditionalData();
        // True unless the case is migrated and also recent. For example, a migrated case dated 10
        // days before currentDate gives false, while an unmigrated case is true at any age.
        return !deserializedAdditionalData.isMigratedFromProToCpi() ||
            isSourcePiTestCaseOrCurrentTestCaseCreatedEarlierThan30DaysAgo(currentDate);
    }

    public boolean isMigratedFromPiButSourcePiTestCaseOrCurrentTestCaseCreatedEarlierThan30DaysAgo(Date currentDate) {
        AdditionalData deserializedAdditionalData = getDeserializedAdditionalData();
        // The counterpart that also requires the migration flag: it is true only for migrated
        // cases whose relevant date is older than 30 days.
        return deserializedAdditionalData.isMigratedFromProToCpi() &&
            isSourcePiTestCaseOrCurrentTestCaseCreatedEarlierThan30DaysAgo(currentDate);
    }

    private boolean isSourcePiTestCaseOrCurrentTestCaseCreatedEarlierThan30DaysAgo(Date currentDate) {
        // The cutoff is exactly 30 calendar days before currentDate, and before() is strict. A
        // date 31 days back therefore passes, while a date exactly 30 days back does not.
        Date date30daysAgo = DateUtils.addDays(currentDate, -30);
        AdditionalData deserializedAdditionalData = getDeserializedAdditionalData();
        // The source creation date takes priority when present. Only when it is absent does the
        // check fall back to this case's own creationDate, which must then be non-null.
        if (deserializedAdditionalData.getSourcePiTestCaseCreationDate() != null) {
            return deserializedAdditionalData.getSourcePiTestCaseCreationDate().before(date30daysAgo);
        } else {
            return creationDate.before(date30daysAgo);
        }
    }

    public void copyAdditionalDataFieldsToTheModel() {
        // Reads the raw JSON directly because AdditionalData has no fields for these three keys.
        // Keys that are missing become empty strings through optString, not null.
        JSONObject jsonObject = new JSONObject(additionalData);
        setAgentSystemId(jsonObject.optString("agentSystemId"));
        setMessage(jsonObject.optString("message"));
        setPartner(jsonObject.optString("partner"));
        // Must run after the three reads: it rewrites additionalData from the typed AdditionalData
        // view, which carries none of those keys. If the cache is already filled, the cached
        // object is what gets written.
        serializeAdditionalData();
    }

    public AdditionalData getDeserializedAdditionalData() {
        // The string is parsed only on first access, and the same instance is returned after that
        // until setAdditionalData clears it.
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache makes the next getDeserializedAdditionalData parse the new string
        // instead of returning the old object.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Parsing happens first if the cache is empty, so this also normalizes a null
        // additionalData into the JSON of a default AdditionalData.
        additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * Only agentObjectId, message and partner are compared, and each comparison treats two nulls
     * as equal. Title, dates and all other fields are ignored.
     */
    public boolean areMergingFieldsEqual(TestCase that) {
        if (this == that) {
            return true;
        }
        if (that == null) {
            return false;
        }

        if (!Objects.equals(agentObjectId, that.agentObjectId)) {
            return false;
        }
        if (!Objects.equals(message, that.message)) {
            return false;
        }
        return Objects.equals(partner, that.partner);
    }

    @Override
    public String getEntityTitle() {
        return title;
    }

    public String getEnhancedTitle() {
        // Joins five parts with "|", and commons-lang turns null entries into empty strings. With
        // agentSystemId "S", no agentObject, title "T", a null message and partner "P", the result
        // is "S||T||P".
        return StringUtils.join(Arrays.asList(agentSystemId, agentObject != null ? agentObject.getTitle() : null, title, message, partner), "|");
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class AdditionalData implements Serializable {
        private String agentId;
        private String sourceArchivePath;
        /**
         * Builder.Default makes builder-created instances start with the same false value that the
         * no-arg constructor gives.
         */
        @Builder.Default
        private boolean migratedFromProToCpi = false;
        /**
         * When set, this date replaces creationDate in the 30-day age checks above.
         */
        private Date sourcePiTestCaseCreationDate;
        private SourceOfData sourceOfData;
    }
}
