package com.garravan.commons;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Collection helpers that index, group and project lists, plus payload helpers (encoding
 * detection, XPath value extraction). A null collection is treated as an empty one.
 */
@Slf4j
public final class Utils {

    private Utils() {
    }

    /**
     * Maps every object by the key the function gives; when two objects share a key the last one
     * wins.
     */
    public static <T, K> Map<K, T> buildIdToObjectMap(Collection<? extends T> objects, Function<? super T, ? extends K> keyFunction) {
        Map<K, T> result = new HashMap<>();
        if (objects != null) {
            for (T object : objects) {
                result.put(keyFunction.apply(object), object);
            }
        }
        return result;
    }

    /**
     * Groups the objects by the key the function gives, keeping the input order inside each list.
     */
    public static <T, K> Map<K, List<T>> buildIdToObjectsMapFromList(Collection<? extends T> objects, Function<? super T, ? extends K> keyFunction) {
        return buildMultiValueMapFromList(objects, keyFunction, Function.identity());
    }

    /**
     * Maps each object's key to its value; when two objects share a key the last one wins.
     */
    public static <T, K, V> Map<K, V> buildMapFromList(
        Collection<? extends T> objects,
        Function<? super T, ? extends K> keyFunction,
        Function<? super T, ? extends V> valueFunction
    ) {
        Map<K, V> result = new HashMap<>();
        if (objects != null) {
            for (T object : objects) {
                result.put(keyFunction.apply(object), valueFunction.apply(object));
            }
        }
        return result;
    }

    /**
     * Groups the values of the objects by their keys. Every list in the result holds at least one
     * value; duplicate values are kept.
     */
    public static <T, K, V> Map<K, List<V>> buildMultiValueMapFromList(
        Collection<? extends T> objects,
        Function<? super T, ? extends K> keyFunction,
        Function<? super T, ? extends V> valueFunction
    ) {
        Map<K, List<V>> result = new HashMap<>();
        if (objects != null) {
            for (T object : objects) {
                result.computeIfAbsent(keyFunction.apply(object), key -> new ArrayList<>()).add(valueFunction.apply(object));
            }
        }
        return result;
    }

    /**
     * Same as {@link #buildMultiValueMapFromList}: a value met twice under one key appears twice.
     */
    public static <T, K, V> Map<K, List<V>> buildMultiValueMapFromListPreservingDuplicates(
        Collection<? extends T> objects,
        Function<? super T, ? extends K> keyFunction,
        Function<? super T, ? extends V> valueFunction
    ) {
        return buildMultiValueMapFromList(objects, keyFunction, valueFunction);
    }

    /**
     * Groups the values by their keys, keeping each equal value once per key (first occurrence
     * order).
     */
    public static <T, K, V> Map<K, List<V>> buildMultiValueMapFromListRemovingDuplicates(
        Collection<? extends T> objects,
        Function<? super T, ? extends K> keyFunction,
        Function<? super T, ? extends V> valueFunction
    ) {
        Map<K, List<V>> result = new HashMap<>();
        if (objects != null) {
            for (T object : objects) {
                List<V> values = result.computeIfAbsent(keyFunction.apply(object), key -> new ArrayList<>());
                V value = valueFunction.apply(object);
                if (!values.contains(value)) {
                    values.add(value);
                }
            }
        }
        return result;
    }

    /**
     * Projects every object, keeping the input order, duplicates and nulls.
     */
    public static <T, R> List<R> getValuesList(Collection<? extends T> objects, Function<? super T, ? extends R> valueFunction) {
        List<R> result = new ArrayList<>();
        if (objects != null) {
            for (T object : objects) {
                result.add(valueFunction.apply(object));
            }
        }
        return result;
    }

    /**
     * Projects every object into a set, so duplicate values collapse.
     */
    public static <T, R> Set<R> getValuesSet(Collection<? extends T> objects, Function<? super T, ? extends R> valueFunction) {
        Set<R> result = new HashSet<>();
        if (objects != null) {
            for (T object : objects) {
                result.add(valueFunction.apply(object));
            }
        }
        return result;
    }

    /**
     * Detects the charset of the payload. Empty input, no match or a detection error give UTF-8;
     * UTF-8 is also preferred when its confidence is within 25 of the best match.
     */
    public static String determineEncoding(byte[] payload) {
        String utf8 = StandardCharsets.UTF_8.name();
        if (ArrayUtils.isEmpty(payload)) {
            return utf8;
        }
        try {
            CharsetDetector charsetDetector = new CharsetDetector();
            charsetDetector.setText(payload);
            CharsetMatch[] charsetMatches = charsetDetector.detectAll();
            if (ArrayUtils.isEmpty(charsetMatches) || utf8.equals(charsetMatches[0].getName())) {
                return utf8;
            }
            CharsetMatch firstMatch = charsetMatches[0];
            CharsetMatch utf8Match = Arrays.stream(charsetMatches)
                .filter(charsetMatch -> utf8.equals(charsetMatch.getName()))
                .findFirst()
                .orElse(null);
            if (utf8Match != null && firstMatch.getConfidence() - utf8Match.getConfidence() <= 25) {
                return utf8;
            }
            return firstMatch.getName();
        } catch (Exception ex) {
            log.warn("Couldn't determine encoding: {}", ex.getMessage());
            return utf8;
        }
    }

    /**
     * Evaluates the XPath expressions in turn on the XML payload and returns the digits of the
     * first value that holds any, or null.
     */
    public static String getDigitalValueFromXmlByXPath(byte[] xmlPayload, Collection<String> xPathExpressions) {
        return getValueFromXmlByXPath(xmlPayload, xPathExpressions, "[^0-9]");
    }

    /**
     * Evaluates the XPath expressions in turn on the XML payload and returns the letters and digits
     * of the first value that holds any, or null.
     */
    public static String getAlphaNumericValueFromXmlByXPath(byte[] xmlPayload, Collection<String> xPathExpressions) {
        return getValueFromXmlByXPath(xmlPayload, xPathExpressions, "[^\\p{L}\\p{N}]");
    }

    private static String getValueFromXmlByXPath(byte[] xmlPayload, Collection<String> xPathExpressions, String charactersToRemove) {
        if (ArrayUtils.isEmpty(xmlPayload) || xPathExpressions == null) {
            return null;
        }
        for (String xPathExpression : xPathExpressions) {
            if (StringUtils.isBlank(xPathExpression) || !XMLUtils.isXPathString(xPathExpression.trim())) {
                continue;
            }
            String value = XMLUtils.extractValues(xPathExpression.trim(), xmlPayload);
            String cleanedValue = StringUtils.defaultString(value).replaceAll(charactersToRemove, "");
            if (!cleanedValue.isEmpty()) {
                return cleanedValue;
            }
        }
        return null;
    }
}
