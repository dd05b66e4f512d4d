package com.garravan.irt.util;

import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.DiffType;

import java.util.List;

/**
 * Turns diff reports into the text rows of the difference reports.
 */
public final class ExcelReportBuilderUtils {

    private ExcelReportBuilderUtils() {
    }

    /**
     * Appends, for every changed block, a heading such as "Changed lines 3-5" (old side) or
     * "Created line 7" (new side) followed by the block's lines. Line numbers are 1-based.
     */
    public static void fillDifferences(List<String> oldDifferences, List<String> newDifferences, DiffReport diffReport) {
        if (diffReport == null || !diffReport.isDiffExists()) {
            return;
        }
        appendBlocks(oldDifferences, diffReport.getOldVersionDifferences());
        appendBlocks(newDifferences, diffReport.getNewVersionDifferences());
    }

    private static void appendBlocks(List<String> target, List<List<DiffLine>> blocks) {
        if (blocks == null) {
            return;
        }
        for (List<DiffLine> block : blocks) {
            if (block == null || block.isEmpty()) {
                continue;
            }
            target.add(heading(block));
            for (DiffLine line : block) {
                target.add(line.getSourceLine());
            }
        }
    }

    private static String heading(List<DiffLine> block) {
        DiffType diffType = block.get(0).getDiffType();
        String action = switch (diffType != null ? diffType : DiffType.MODIFIED) {
            case ADDED -> "Created";
            case DELETED -> "Deleted";
            default -> "Changed";
        };
        Integer first = block.get(0).getNumber();
        Integer last = block.get(block.size() - 1).getNumber();
        if (first == null || last == null) {
            return action + " lines";
        }
        return first.equals(last)
            ? String.format("%s line %d", action, first + 1)
            : String.format("%s lines %d-%d", action, first + 1, last + 1);
    }
}
