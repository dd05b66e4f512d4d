package com.garravan.commons.fileevaluator.enumeration;

/**
 * How a rule's condition is evaluated against a file's content: as an XPath expression that must
 * select something, as a regular expression that must match, or as text the content must contain.
 */
public enum EvaluatorType {
    XPATH,
    REGEX,
    CONTAINS
}
