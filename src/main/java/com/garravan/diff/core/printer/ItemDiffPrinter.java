package com.garravan.diff.core.printer;

import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;

import java.util.List;

/**
 * Prints one item of a compared document as diff lines, starting at the given indent level.
 */
public interface ItemDiffPrinter<T> {

    List<DiffLine> print(T item, int baseIndent, ComparisonParameters comparisonParameters);
}
