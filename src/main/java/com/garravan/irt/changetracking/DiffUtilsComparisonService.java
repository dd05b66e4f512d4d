package com.garravan.irt.changetracking;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.DiffUtilsComparisonServiceFacade;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Unified text diffs ("diff -u" format, three lines of context) over the files of two zip
 * archives, e.g. the bundle of an iFlow on the target against the bundle to upload.
 */
@Slf4j
@Service
public class DiffUtilsComparisonService implements DiffUtilsComparisonServiceFacade {

    private static final int CONTEXT_LINES = 3;
    /**
     * Above this number of cells of the line alignment table, a changed file is shown as all of
     * its old lines removed and all of its new lines added.
     */
    private static final long MAX_ALIGNMENT_CELLS = 25_000_000L;
    private static final int BINARY_CHECK_LENGTH = 8000;

    @Override
    public String buildUnifiedDiffBetweenTwoZipArchives(byte[] oldZipArchive, byte[] newZipArchive) {
        Map<String, byte[]> oldFiles = readZipArchive(oldZipArchive);
        Map<String, byte[]> newFiles = readZipArchive(newZipArchive);
        TreeSet<String> fileNames = new TreeSet<>(oldFiles.keySet());
        fileNames.addAll(newFiles.keySet());

        StringBuilder diff = new StringBuilder();
        for (String fileName : fileNames) {
            byte[] oldFile = oldFiles.get(fileName);
            byte[] newFile = newFiles.get(fileName);
            if (oldFile != null && newFile != null && Arrays.equals(oldFile, newFile)) {
                continue;
            }
            String oldHeader = oldFile != null ? "a/" + fileName : "/dev/null";
            String newHeader = newFile != null ? "b/" + fileName : "/dev/null";
            if (isBinary(oldFile) || isBinary(newFile)) {
                diff.append(String.format("Binary files %s and %s differ\n", oldHeader, newHeader));
                continue;
            }
            diff.append("--- ").append(oldHeader).append('\n');
            diff.append("+++ ").append(newHeader).append('\n');
            appendHunks(diff, toLines(oldFile), toLines(newFile));
        }
        return diff.toString();
    }

    private static Map<String, byte[]> readZipArchive(byte[] zipArchive) {
        Map<String, byte[]> files = new TreeMap<>();
        if (zipArchive == null || zipArchive.length == 0) {
            return files;
        }
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(zipArchive))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    files.put(entry.getName(), zipInputStream.readAllBytes());
                }
            }
        } catch (IOException ex) {
            throw new ApplicationException("Couldn't read zip archive to compare: " + ex.getMessage(), ex);
        }
        return files;
    }

    private static boolean isBinary(byte[] file) {
        if (file == null) {
            return false;
        }
        for (int i = 0; i < Math.min(file.length, BINARY_CHECK_LENGTH); i++) {
            if (file[i] == 0) {
                return true;
            }
        }
        return false;
    }

    private static List<String> toLines(byte[] file) {
        if (file == null || file.length == 0) {
            return new ArrayList<>();
        }
        List<String> lines = new ArrayList<>(Arrays.asList(new String(file, StandardCharsets.UTF_8).split("\\r?\\n|\\r", -1)));
        // a trailing line break doesn't start another line
        if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }

    /**
     * One edit of the alignment: ' ' kept, '-' only in the old file, '+' only in the new file,
     * with the index of the line in its file.
     */
    private record Edit(char type, int oldIndex, int newIndex, String line) {
    }

    private static List<Edit> align(List<String> oldLines, List<String> newLines) {
        int rows = oldLines.size();
        int columns = newLines.size();
        List<Edit> edits = new ArrayList<>();
        if ((long) rows * columns > MAX_ALIGNMENT_CELLS) {
            for (int i = 0; i < rows; i++) {
                edits.add(new Edit('-', i, 0, oldLines.get(i)));
            }
            for (int j = 0; j < columns; j++) {
                edits.add(new Edit('+', rows, j, newLines.get(j)));
            }
            return edits;
        }
        int[][] lengths = new int[rows + 1][columns + 1];
        for (int i = rows - 1; i >= 0; i--) {
            for (int j = columns - 1; j >= 0; j--) {
                lengths[i][j] = oldLines.get(i).equals(newLines.get(j))
                    ? lengths[i + 1][j + 1] + 1
                    : Math.max(lengths[i + 1][j], lengths[i][j + 1]);
            }
        }
        int i = 0;
        int j = 0;
        while (i < rows || j < columns) {
            if (i < rows && j < columns && oldLines.get(i).equals(newLines.get(j))) {
                edits.add(new Edit(' ', i, j, oldLines.get(i)));
                i++;
                j++;
            } else if (j >= columns || (i < rows && lengths[i + 1][j] >= lengths[i][j + 1])) {
                edits.add(new Edit('-', i, j, oldLines.get(i)));
                i++;
            } else {
                edits.add(new Edit('+', i, j, newLines.get(j)));
                j++;
            }
        }
        return edits;
    }

    /**
     * Groups the changes into hunks with up to three unchanged lines around them; changes closer
     * than twice the context share one hunk.
     */
    private static void appendHunks(StringBuilder diff, List<String> oldLines, List<String> newLines) {
        List<Edit> edits = align(oldLines, newLines);
        int index = 0;
        while (index < edits.size()) {
            while (index < edits.size() && edits.get(index).type() == ' ') {
                index++;
            }
            if (index >= edits.size()) {
                return;
            }
            int start = Math.max(0, index - CONTEXT_LINES);
            int end = index;
            int unchangedRun = 0;
            while (end < edits.size() && unchangedRun <= 2 * CONTEXT_LINES) {
                unchangedRun = edits.get(end).type() == ' ' ? unchangedRun + 1 : 0;
                end++;
            }
            // drop the trailing unchanged lines beyond the context
            while (unchangedRun > CONTEXT_LINES) {
                end--;
                unchangedRun--;
            }
            appendHunk(diff, edits.subList(start, end));
            index = end;
        }
    }

    private static void appendHunk(StringBuilder diff, List<Edit> hunk) {
        int oldCount = 0;
        int newCount = 0;
        for (Edit edit : hunk) {
            if (edit.type() != '+') {
                oldCount++;
            }
            if (edit.type() != '-') {
                newCount++;
            }
        }
        Edit first = hunk.get(0);
        int oldStart = oldCount == 0 ? first.oldIndex() : first.oldIndex() + 1;
        int newStart = newCount == 0 ? first.newIndex() : first.newIndex() + 1;
        diff.append(String.format("@@ -%d,%d +%d,%d @@\n", oldStart, oldCount, newStart, newCount));
        for (Edit edit : hunk) {
            diff.append(edit.type()).append(edit.line()).append('\n');
        }
    }
}
