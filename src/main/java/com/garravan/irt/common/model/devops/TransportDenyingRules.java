/*
 * Decides whether a TrackedObject is caught by one of three configurable criteria sets, each of
 * which can filter by object type, by name regex (optionally limited to certain types) and by tag
 * name. The public no-argument checkIfObjectMatches tries the sets in a fixed order and returns
 * the first decisive CheckResult. The per-type overload picks one set's lists through the three
 * getters and hands them to checkIfMatchesAnyCriteria. That method runs one filter helper for each
 * non-empty list and merges their outcomes. Criteria lists are created lazily, so a set with
 * nothing configured reads as empty lists and yields a not-applicable result.
 */
package com.garravan.irt.common.model.devops;

import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.json.TrimmingStringDeserializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import tools.jackson.databind.annotation.JsonDeserialize;

@ToString
@NoArgsConstructor
@Builder(toBuilder = true)
@AllArgsConstructor
@Setter
@Getter
@EqualsAndHashCode
public class TransportDenyingRules implements Serializable {

    // Name pattern optionally followed by a type restriction, e.g. "Name.*$[type=TYPE_A, TYPE_B]"
    private static final String OBJECT_NAME_PATTERN_WITH_OBJECT_TYPE_REGEX = "^(.*\\$)\\[type=([\\w, ]+)]";

    /**
     * A builder that leaves this out still gets a criteria labelled with the matching type, whose
     * lists start unset and read as empty.
     */
    @Builder.Default
    private Criteria commonCriteria = Criteria.builder().criteriaType(CriteriaType.COMMON).build();

    @Builder.Default
    private Criteria denyIfObjectExistsCriteria = Criteria.builder().criteriaType(CriteriaType.DENY_IF_OBJECT_EXISTS).build();

    @Builder.Default
    private Criteria allowIfMatchesCriteria = Criteria.builder().criteriaType(CriteriaType.ALLOW_IF_MATCHES).build();

    /**
     * Order matters: a COMMON match returns at once. Otherwise, if the allow set has any filter
     * configured, its result is returned whether or not it matched, so the deny-if-exists set is
     * never consulted. Only when the allow set is empty does a deny-if-exists match count. Falling
     * through gives a not-matched result with a null criteria type.
     */
    public CheckResult checkIfObjectMatches(TrackedObject trackedObject) {
        CheckResult checkResult = checkIfObjectMatches(trackedObject, CriteriaType.COMMON);
        if (checkResult.isMatches()) {
            return checkResult;
        }
        checkResult = checkIfObjectMatches(trackedObject, CriteriaType.ALLOW_IF_MATCHES);
        // Applicable means at least one allow list is non-empty, so a configured allow set ends
        // the evaluation even when the object fails it.
        if (checkResult.isApplicable()) {
            return checkResult;
        }
        checkResult = checkIfObjectMatches(trackedObject, CriteriaType.DENY_IF_OBJECT_EXISTS);
        if (checkResult.isMatches()) {
            return checkResult;
        }
        return CheckResult.notMatched(null);
    }

    /**
     * A null object gives an applicable not-matched result rather than not-applicable.
     */
    public CheckResult checkIfObjectMatches(TrackedObject trackedObject, CriteriaType criteriaType) {
        if (trackedObject == null) {
            return CheckResult.notMatched(criteriaType);
        }

        List<String> objectNamePatterns = getObjectNamePatterns(criteriaType);
        List<TrackedObjectType> objectTypes = getObjectTypes(criteriaType);
        List<String> objectTags = getObjectTags(criteriaType);
        // The prefix only marks rule text for the deny-if-exists set, so callers can tell those
        // matches apart in the returned string.
        String criteriaPrefix = criteriaType.equals(CriteriaType.DENY_IF_OBJECT_EXISTS)
            ? "[Not Exists Criteria] "
            : "";
        return checkIfMatchesAnyCriteria(trackedObject, objectNamePatterns, objectTypes, objectTags, criteriaPrefix, criteriaType);
    }

    /**
     * Filters are OR'd: one matching filter makes the whole set match. For example, a type hit
     * plus a tag hit yields "ObjectType:TYPE_A; ObjectTags:urgent". Empty lists add no entry, so a
     * set with all three lists empty is not applicable.
     */
    private CheckResult checkIfMatchesAnyCriteria(
        TrackedObject trackedObject,
        List<String> objectNamePatterns,
        List<TrackedObjectType> objectTypes,
        List<String> objectTags,
        String criteriaPrefix,
        CriteriaType criteriaType
    ) {
        List<CheckResult> checkResults = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(objectTypes)) {
            checkResults.add(checkIfMatchesToObjectTypesFilter(trackedObject, objectTypes, criteriaPrefix, criteriaType));
        }
        if (CollectionUtils.isNotEmpty(objectNamePatterns)) {
            checkResults.add(checkIfMatchesToObjectNameFilter(trackedObject, objectNamePatterns, criteriaPrefix, criteriaType));
        }
        if (CollectionUtils.isNotEmpty(objectTags)) {
            checkResults.add(checkIfMatchesToObjectTagsFilter(trackedObject, objectTags, criteriaPrefix, criteriaType));
        }
        // The not-matched result carries an explanatory message in matchedRule even though nothing
        // matched.
        if (CollectionUtils.isNotEmpty(checkResults) && checkResults.stream().noneMatch(CheckResult::isMatches)) {
            return CheckResult.notMatched("[%s] Object matches none of the criteria.".formatted(CriteriaType.getTitle(criteriaType)), criteriaType);
        } else if (CollectionUtils.isNotEmpty(checkResults)) {
            List<String> matchedRules = checkResults.stream()
                .filter(CheckResult::isMatches)
                .map(CheckResult::getMatchedRule)
                .filter(Objects::nonNull)
                .toList();
            return CheckResult.matched(StringUtils.join(matchedRules, "; "), criteriaType);
        } else {
            return CheckResult.notApplicable(criteriaType);
        }
    }

    /**
     * The object's type is compared with equals against each listed type, and only the first hit
     * is reported.
     */
    private CheckResult checkIfMatchesToObjectTypesFilter(
        TrackedObject trackedObject,
        List<TrackedObjectType> objectTypes,
        String criteriaPrefix,
        CriteriaType criteriaType
    ) {
        return objectTypes.stream()
            .filter(objectType -> objectType.equals(trackedObject.getObjectType()))
            .findAny()
            .map(objectType -> CheckResult.matched(String.format("%sObjectType:%s", criteriaPrefix, trackedObject.getObjectType()), criteriaType))
            .orElse(CheckResult.notMatched(criteriaType));
    }

    private CheckResult checkIfMatchesToObjectNameFilter(
        TrackedObject trackedObject,
        List<String> objectNamePatterns,
        String criteriaPrefix,
        CriteriaType criteriaType
    ) {
        Pattern objectNamePatternWithObjectTypeRegex = Pattern.compile(OBJECT_NAME_PATTERN_WITH_OBJECT_TYPE_REGEX);
        // The reported rule is the configured string, including any "[type=...]" suffix, not the
        // stripped regex.
        return objectNamePatterns.stream()
            .filter(objectNamePattern -> {
                Matcher objectNamePatternWithObjectTypeMatcher = objectNamePatternWithObjectTypeRegex.matcher(objectNamePattern);
                boolean objectTypeMatches = true;
                String objectNamePatternToUse = objectNamePattern;
                // matches() needs the whole pattern string to fit the suffix form. Group 1 keeps
                // the trailing "$", so the name regex stays end-anchored. For
                // "Order.*$[type=TYPE_A, TYPE_B]", group 1 is "Order.*$" and group 2 splits and
                // trims to [TYPE_A, TYPE_B].
                if (objectNamePatternWithObjectTypeMatcher.matches()) {
                    List<String> specifiedTypes = Arrays.stream(objectNamePatternWithObjectTypeMatcher.group(2).split(","))
                        .map(String::trim)
                        .toList();
                    // The comparison is against the enum constant's name(), so the listed names
                    // must match exactly, case included.
                    objectTypeMatches = specifiedTypes.contains(
                        trackedObject.getObjectType().name()
                    );
                    objectNamePatternToUse = objectNamePatternWithObjectTypeMatcher.group(1);
                }
                // String.matches demands the regex cover the whole name. Patterns without the type
                // suffix are used unchanged, and their type check stays true.
                return objectTypeMatches && trackedObject.getName().matches(objectNamePatternToUse);
            })
            .findAny()
            .map(objectNamePattern -> CheckResult.matched(String.format("%sObjectNamePattern:%s", criteriaPrefix, objectNamePattern), criteriaType))
            .orElse(CheckResult.notMatched(criteriaType));
    }

    private CheckResult checkIfMatchesToObjectTagsFilter(
        TrackedObject trackedObject,
        List<String> objectTags,
        String criteriaPrefix,
        CriteriaType criteriaType
    ) {
        // Tag names are compared by exact, case-sensitive list membership. Only one matching name
        // is reported, even when several tags match.
        return trackedObject.getTags().stream()
            .distinct()
            .map(Tag::getName)
            .filter(objectTags::contains)
            .findAny()
            .map(objectTag -> CheckResult.matched(String.format("%sObjectTags:%s", criteriaPrefix, objectTag), criteriaType))
            .orElse(CheckResult.notMatched(criteriaType));
    }

    /**
     * This getter and the two below route a criteria type to the field holding that set. An unset
     * list comes back as an empty list rather than null.
     */
    public List<String> getObjectNamePatterns(CriteriaType criteriaType) {
        return switch (criteriaType) {
            case COMMON -> commonCriteria.getObjectNamePatterns();
            case DENY_IF_OBJECT_EXISTS -> denyIfObjectExistsCriteria.getObjectNamePatterns();
            case ALLOW_IF_MATCHES -> allowIfMatchesCriteria.getObjectNamePatterns();
            default -> throw new IllegalArgumentException("Unexpected Criteria Type: " + criteriaType);
        };
    }

    public List<TrackedObjectType> getObjectTypes(CriteriaType criteriaType) {
        return switch (criteriaType) {
            case COMMON -> commonCriteria.getObjectTypes();
            case DENY_IF_OBJECT_EXISTS -> denyIfObjectExistsCriteria.getObjectTypes();
            case ALLOW_IF_MATCHES -> allowIfMatchesCriteria.getObjectTypes();
            default -> throw new IllegalArgumentException("Unexpected Criteria Type: " + criteriaType);
        };
    }

    public List<String> getObjectTags(CriteriaType criteriaType) {
        return switch (criteriaType) {
            case COMMON -> commonCriteria.getObjectTags();
            case DENY_IF_OBJECT_EXISTS -> denyIfObjectExistsCriteria.getObjectTags();
            case ALLOW_IF_MATCHES -> allowIfMatchesCriteria.getObjectTags();
            default -> throw new IllegalArgumentException("Unexpected Criteria Type: " + criteriaType);
        };
    }

    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    @NoArgsConstructor
    @Builder(toBuilder = true)
    @Setter
    @Getter
    @ToString
    @EqualsAndHashCode
    public static class Criteria implements Serializable {

        private CriteriaType criteriaType;

        /**
         * On JSON deserialization each element is passed through the trimming deserializer, and
         * the same applies to tags below.
         */
        @JsonDeserialize(contentUsing = TrimmingStringDeserializer.class)
        private List<String> objectNamePatterns;

        private List<TrackedObjectType> objectTypes;

        @JsonDeserialize(contentUsing = TrimmingStringDeserializer.class)
        private List<String> objectTags;

        /**
         * The lazily created list is stored in the field, so later additions through the returned
         * list stay in this criteria.
         */
        public List<String> getObjectNamePatterns() {
            if (objectNamePatterns == null) {
                objectNamePatterns = new ArrayList<>();
            }
            return objectNamePatterns;
        }

        public List<TrackedObjectType> getObjectTypes() {
            if (objectTypes == null) {
                objectTypes = new ArrayList<>();
            }
            return objectTypes;
        }

        public List<String> getObjectTags() {
            if (objectTags == null) {
                objectTags = new ArrayList<>();
            }
            return objectTags;
        }
    }

    public enum CriteriaType {
        COMMON,
        DENY_IF_OBJECT_EXISTS,
        ALLOW_IF_MATCHES;

        /**
         * These titles appear in the not-matched message. COMMON is titled as the deny-if-matches
         * set.
         */
        public static String getTitle(CriteriaType criteriaType) {
            return switch (criteriaType) {
                case COMMON -> "Deny If Matches Criteria";
                case DENY_IF_OBJECT_EXISTS -> "Deny If Object Exists Criteria";
                case ALLOW_IF_MATCHES -> "Allow If Matches Criteria";
            };
        }
    }

    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    @Setter
    @Getter
    @ToString
    @EqualsAndHashCode
    public static class CheckResult {
        private boolean matches;
        private boolean applicable;
        private String matchedRule;
        private CriteriaType criteriaType;

        public static CheckResult matched(String matchedRule, CriteriaType criteriaType) {
            return new CheckResult(true, true, matchedRule, criteriaType);
        }

        public static CheckResult notMatched(CriteriaType criteriaType) {
            return new CheckResult(false, true, null, criteriaType);
        }

        /**
         * This variant stores a message in matchedRule despite matches being false;
         * checkIfMatchesAnyCriteria uses it to explain why nothing matched.
         */
        public static CheckResult notMatched(String matchedRule, CriteriaType criteriaType) {
            return new CheckResult(false, true, matchedRule, criteriaType);
        }

        public static CheckResult notApplicable(CriteriaType criteriaType) {
            return new CheckResult(false, false, null, criteriaType);
        }
    }
}
