package com.garravan.diff.core.enumeration;

/**
 * How a line or element differs between the old and the new version.
 */
public enum DiffType {
    NONE,
    ADDED,
    DELETED,
    MODIFIED
}
