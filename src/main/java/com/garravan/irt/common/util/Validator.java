package com.garravan.irt.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Runs checks either fail-fast, throwing on the first failure, or in collecting mode, where
 * messages accumulate until throwIfAtLeastOneErrorRegistered is called. Instances are mutable and
 * not thread-safe.
 */
@AllArgsConstructor
public class Validator<ExType extends RuntimeException> {

    private final Function<String, ExType> exceptionCreator;

    /**
     * Not final so aggregation can be toggled mid-chain; messages already collected are kept when
     * it is switched off.
     */
    private boolean collectErrors;

    private final String exceptionPrefix;

    @Getter
    private final List<String> errorMessages = new ArrayList<>();

    /**
     * Request validation always prefixes messages with "Request is not valid: ".
     */
    public static Validator<IllegalArgumentException> requestValidator(boolean collectErrors) {
        return new Validator<>(IllegalArgumentException::new, collectErrors, "Request is not valid: ");
    }

    public static Validator<IllegalArgumentException> argValidator() {
        return argValidator("");
    }

    public static Validator<IllegalArgumentException> argValidator(String exceptionPrefix) {
        return new Validator<>(IllegalArgumentException::new, false, exceptionPrefix);
    }

    /**
     * Unlike argValidator, this collects errors instead of throwing on the first one.
     */
    public static Validator<IllegalArgumentException> argsValidator() {
        return argsValidator("");
    }

    public static Validator<IllegalArgumentException> argsValidator(String exceptionPrefix) {
        return new Validator<>(IllegalArgumentException::new, true, exceptionPrefix);
    }

    public Validator<ExType> enableErrorsAggregation() {
        this.collectErrors = true;
        return this;
    }

    public Validator<ExType> disableErrorsAggregation() {
        this.collectErrors = false;
        return this;
    }

    public <ObjType> Validator<ExType> requireObjectIsNotNull(ObjType object, String errorMessage) {
        if (object == null) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    public <ObjType> Validator<ExType> requireObjectIsNull(ObjType object, String errorMessage) {
        if (object != null) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    public <ObjType> Validator<ExType> requireValue(ObjType actual, ObjType expected, String errorMessage) {
        if (!Objects.equals(actual, expected)) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    public <ObjType> Validator<ExType> requireObjectMatchesCriteria(ObjType actual, Predicate<ObjType> criteria, String errorMessage) {
        if (!criteria.test(actual)) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    /**
     * In collecting mode this returns false instead of throwing, so callers can skip dependent
     * checks on a value that already failed.
     */
    public <ObjType> boolean requireObjectMatchesCriteriaAndReturnValidationResult(
        ObjType actual,
        Predicate<ObjType> criteria,
        String errorMessage
    ) {
        boolean matchesCriteria = criteria.test(actual);
        if (!matchesCriteria) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return matchesCriteria;
    }

    public Validator<ExType> requireStringIsNotBlank(String actual, String errorMessage) {
        return requireObjectMatchesCriteria(actual, StringUtils::isNotBlank, errorMessage);
    }

    public boolean requireStringIsNotBlankAndReturnValidationResult(String actual, String errorMessage) {
        return requireObjectMatchesCriteriaAndReturnValidationResult(actual, StringUtils::isNotBlank, errorMessage);
    }

    public Validator<ExType> requireStringsAreEqual(String actual, String expected, String errorMessage) {
        return requireConditionIsMet(() -> Strings.CS.equals(actual, expected), errorMessage);
    }

    /**
     * A null collection counts as empty and fails the check.
     */
    public Validator<ExType> requireCollectionIsNotEmpty(Collection collection, String errorMessage) {
        if (CollectionUtils.isEmpty(collection)) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    public <K, V> Validator<ExType> requireMapIsNotEmpty(Map<K, V> map, String errorMessage) {
        if (MapUtils.isEmpty(map)) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    /**
     * A null collection throws NullPointerException rather than being reported. An empty
     * collection always passes.
     */
    public <E> Validator<ExType> requireAllElementsInCollectionMatchCriteria(Collection<E> collection, Predicate<E> criteria, String errorMessage) {
        if (!collection.stream().allMatch(criteria)) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    public Validator<ExType> requireConditionIsMet(Condition condition, String errorMessage) {
        if (!condition.isMet()) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    public boolean requireConditionIsMetAndReturnValidationResult(Condition condition, String errorMessage) {
        boolean conditionIsMet = condition.isMet();
        if (!conditionIsMet) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return conditionIsMet;
    }

    /**
     * A null collection is tested as size 0.
     */
    public Validator<ExType> requireCollectionSizeMatchesCriteria(Collection collection, Predicate<Integer> sizeCriteria, String errorMessage) {
        if (!sizeCriteria.test(CollectionUtils.size(collection))) {
            throwOrSaveErrorInfo(errorMessage);
        }
        return this;
    }

    /**
     * Must be called after collecting checks, otherwise the collected failures are never reported.
     * The list is cleared before throwing, so the validator can be reused.
     */
    public Validator<ExType> throwIfAtLeastOneErrorRegistered() {
        if (!errorMessages.isEmpty()) {
            // Joins with newlines, e.g. messages "a" and "b" give "a\nb", with the prefix added
            // once before the combined text.
            String consolidatedErrorMessage = String.join("\n", errorMessages);
            errorMessages.clear();
            throw exceptionCreator.apply(concatErrorMessageWithPrefix(consolidatedErrorMessage));
        }
        return this;
    }

    private void throwOrSaveErrorInfo(String errorMessage) {
        if (collectErrors) {
            errorMessages.add(errorMessage);
        } else {
            throw exceptionCreator.apply(concatErrorMessageWithPrefix(errorMessage));
        }
    }

    private String concatErrorMessageWithPrefix(String errorMessage) {
        // A null or blank prefix adds nothing, so the message is used unchanged.
        return StringUtils.defaultIfBlank(exceptionPrefix, "") + errorMessage;
    }

    @FunctionalInterface
    public interface Condition {

        boolean isMet();
    }
}
