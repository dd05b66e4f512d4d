/*
 * Tests DiffHelper.compareAndBuildReport on JSON and XML pairs, checking that identical or merely
 * reformatted payloads report no difference while a changed value does.
 */
package com.garravan.diff.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Comparing an expected with an actual payload, as a regression test run does.
 */
class DiffHelperTest {

    private final DiffHelper diffHelper = new DiffHelper();

    @Test
    void reportsDifferencesOnlyWhereThePayloadsDiffer() {
        // Expected and same are separate arrays with equal content, so a false diff flag must come
        // from comparing content, not array identity.
        byte[] expected = "{\"order\": {\"id\": 1, \"items\": [\"a\", \"b\"]}}".getBytes(StandardCharsets.UTF_8);
        byte[] same = "{\"order\": {\"id\": 1, \"items\": [\"a\", \"b\"]}}".getBytes(StandardCharsets.UTF_8);
        byte[] changed = "{\"order\": {\"id\": 2, \"items\": [\"a\", \"b\"]}}".getBytes(StandardCharsets.UTF_8);

        assertThat(diffHelper.compareAndBuildReport(expected, same, FileType.JSON).isDiffExists()).isFalse();
        DiffReport report = diffHelper.compareAndBuildReport(expected, changed, FileType.JSON);
        assertThat(report.isDiffExists()).isTrue();
        // The id changing from 1 to 2 must appear in the new version's difference list, not only
        // set the flag.
        assertThat(report.getNewVersionDifferences()).isNotEmpty();
    }

    @Test
    void comparesXmlStructureNotLayout() {
        byte[] expected = "<a><b>1</b></a>".getBytes(StandardCharsets.UTF_8);
        // Added line breaks and indentation between elements must not count as a difference; only
        // the text change from 1 to 2 does.
        byte[] reformatted = "<a>\n  <b>1</b>\n</a>".getBytes(StandardCharsets.UTF_8);
        byte[] changed = "<a><b>2</b></a>".getBytes(StandardCharsets.UTF_8);

        assertThat(diffHelper.compareAndBuildReport(expected, reformatted, FileType.XML).isDiffExists()).isFalse();
        assertThat(diffHelper.compareAndBuildReport(expected, changed, FileType.XML).isDiffExists()).isTrue();
    }
}
