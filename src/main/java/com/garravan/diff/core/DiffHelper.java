package com.garravan.diff.core;

import com.garravan.commons.XMLUtils;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.dto.JsonPrintedElement;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.diff.core.printer.json.JsonCollectionDiffPrinter;
import com.garravan.diff.core.printer.json.JsonDefaultDiffPrinter;
import com.garravan.diff.core.printer.json.JsonObjectDiffPrinter;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Compares two payloads line by line and builds a {@link DiffReport}. XML is pretty-printed first
 * (its declaration is left out of the comparison), JSON is printed by the JSON diff printers, and
 * any other type is compared as text lines. Unparsable XML or JSON makes the comparison fail with
 * an exception.
 */
public class DiffHelper {

    /**
     * Above this number of cells the changed middle part is reported as one block instead of being
     * aligned line by line.
     */
    private static final long MAX_ALIGNMENT_CELLS = 25_000_000L;
    private static final Pattern XML_ELEMENT_NAME_PATTERN = Pattern.compile("^\\s*</?([\\w:.\\-]+)");

    private final ObjectMapper objectMapper = new ObjectMapper();

    public DiffReport compareAndBuildReport(byte[] oldPayload, byte[] newPayload, FileType fileType) {
        return compareAndBuildReport(oldPayload, newPayload, fileType, new ComparisonParameters());
    }

    public DiffReport compareAndBuildReport(byte[] oldPayload, byte[] newPayload, FileType fileType, ComparisonParameters comparisonParameters) {
        ComparisonParameters parameters = comparisonParameters != null ? comparisonParameters : new ComparisonParameters();
        FileType type = fileType != null ? fileType : FileType.TEXT;
        List<DiffLine> oldLines = toLines(oldPayload, type, charset(parameters.getExpectedMessageEncoding()), parameters);
        List<DiffLine> newLines = toLines(newPayload, type, charset(parameters.getActualMessageEncoding()), parameters);
        return buildReport(oldLines, newLines);
    }

    private static Charset charset(String encoding) {
        try {
            return StringUtils.isNotBlank(encoding) ? Charset.forName(encoding) : StandardCharsets.UTF_8;
        } catch (Exception ex) {
            return StandardCharsets.UTF_8;
        }
    }

    private List<DiffLine> toLines(byte[] payload, FileType fileType, Charset charset, ComparisonParameters parameters) {
        List<DiffLine> lines = new ArrayList<>();
        if (ArrayUtils.isEmpty(payload)) {
            return lines;
        }
        String text = new String(payload, charset);
        if (fileType == FileType.JSON) {
            JsonNode root = objectMapper.readTree(text);
            lines.addAll(printJson(root, parameters));
        } else if (fileType == FileType.XML) {
            if (text.startsWith(XMLUtils.UTF8_BOM)) {
                text = text.substring(1);
            }
            String declaration = XMLUtils.getXmlDeclaration(text);
            String formatted = XMLUtils.prettyPrintXML(text, parameters.isTrimWhitespacesInXml());
            if (StringUtils.isNotEmpty(declaration) && formatted.startsWith(declaration)) {
                formatted = formatted.substring(declaration.length());
            }
            for (String line : formatted.split("\\r?\\n|\\r")) {
                if (StringUtils.isNotBlank(line)) {
                    DiffLine diffLine = DiffLine.create(null, line, DiffType.NONE, FileType.XML, null, indentOf(line));
                    Matcher matcher = XML_ELEMENT_NAME_PATTERN.matcher(line);
                    if (matcher.find()) {
                        diffLine.setElementName(matcher.group(1));
                    }
                    lines.add(diffLine);
                }
            }
        } else {
            for (String line : text.split("\\r?\\n|\\r", -1)) {
                lines.add(DiffLine.create(null, line, DiffType.NONE, fileType, null, 0));
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            lines.get(i).setNumber(i);
        }
        return lines;
    }

    private List<DiffLine> printJson(JsonNode root, ComparisonParameters parameters) {
        JsonDefaultDiffPrinter defaultPrinter = new JsonDefaultDiffPrinter();
        JsonObjectDiffPrinter objectPrinter = new JsonObjectDiffPrinter();
        JsonCollectionDiffPrinter collectionPrinter = new JsonCollectionDiffPrinter(defaultPrinter, objectPrinter);
        objectPrinter.setJsonDefaultDiffPrinter(defaultPrinter);
        objectPrinter.setJsonCollectionDiffPrinter(collectionPrinter);
        JsonPrintedElement element = new JsonPrintedElement(null, root, null, "", null);
        if (root.isObject()) {
            return objectPrinter.print(element, 0, parameters);
        } else if (root.isArray()) {
            return collectionPrinter.print(element, 0, parameters);
        }
        return defaultPrinter.print(element, 0, parameters);
    }

    private static int indentOf(String line) {
        int indent = 0;
        while (indent < line.length() && line.charAt(indent) == ' ') {
            indent++;
        }
        return indent;
    }

    private static boolean sameLine(DiffLine left, DiffLine right) {
        return StringUtils.equals(StringUtils.strip(left.getSourceLine()), StringUtils.strip(right.getSourceLine()))
            && left.getIndent() == right.getIndent();
    }

    private DiffReport buildReport(List<DiffLine> oldLines, List<DiffLine> newLines) {
        DiffReport report = new DiffReport();
        report.setOldVersion(oldLines);
        report.setNewVersion(newLines);

        int oldSize = oldLines.size();
        int newSize = newLines.size();
        int prefix = 0;
        while (prefix < oldSize && prefix < newSize && sameLine(oldLines.get(prefix), newLines.get(prefix))) {
            prefix++;
        }
        int suffix = 0;
        while (suffix < oldSize - prefix && suffix < newSize - prefix
            && sameLine(oldLines.get(oldSize - 1 - suffix), newLines.get(newSize - 1 - suffix))) {
            suffix++;
        }

        int oldEnd = oldSize - suffix;
        int newEnd = newSize - suffix;
        boolean[] oldMatched = new boolean[oldSize];
        boolean[] newMatched = new boolean[newSize];
        for (int i = 0; i < prefix; i++) {
            oldMatched[i] = true;
            newMatched[i] = true;
        }
        for (int i = 0; i < suffix; i++) {
            oldMatched[oldSize - 1 - i] = true;
            newMatched[newSize - 1 - i] = true;
        }
        alignMiddle(oldLines, newLines, prefix, oldEnd, prefix, newEnd, oldMatched, newMatched);
        collectBlocks(report, oldMatched, newMatched);
        return report;
    }

    /**
     * Marks the lines of the longest common subsequence of the two ranges as matched.
     */
    private static void alignMiddle(List<DiffLine> oldLines, List<DiffLine> newLines, int oldStart, int oldEnd,
                                    int newStart, int newEnd, boolean[] oldMatched, boolean[] newMatched) {
        int rows = oldEnd - oldStart;
        int columns = newEnd - newStart;
        if (rows == 0 || columns == 0 || (long) rows * columns > MAX_ALIGNMENT_CELLS) {
            return;
        }
        int[][] lengths = new int[rows + 1][columns + 1];
        for (int i = rows - 1; i >= 0; i--) {
            for (int j = columns - 1; j >= 0; j--) {
                lengths[i][j] = sameLine(oldLines.get(oldStart + i), newLines.get(newStart + j))
                    ? lengths[i + 1][j + 1] + 1
                    : Math.max(lengths[i + 1][j], lengths[i][j + 1]);
            }
        }
        int i = 0;
        int j = 0;
        while (i < rows && j < columns) {
            if (sameLine(oldLines.get(oldStart + i), newLines.get(newStart + j))) {
                oldMatched[oldStart + i] = true;
                newMatched[newStart + j] = true;
                i++;
                j++;
            } else if (lengths[i + 1][j] >= lengths[i][j + 1]) {
                i++;
            } else {
                j++;
            }
        }
    }

    /**
     * Walks both versions along the matched lines; each run of unmatched lines between two matches
     * becomes one pair of blocks. Lines replaced by other lines are MODIFIED, lines only in the old
     * version DELETED and lines only in the new version ADDED.
     */
    private static void collectBlocks(DiffReport report, boolean[] oldMatched, boolean[] newMatched) {
        int i = 0;
        int j = 0;
        while (i < oldMatched.length || j < newMatched.length) {
            if (i < oldMatched.length && j < newMatched.length && oldMatched[i] && newMatched[j]) {
                i++;
                j++;
                continue;
            }
            List<DiffLine> oldBlock = new ArrayList<>();
            List<DiffLine> newBlock = new ArrayList<>();
            while (i < oldMatched.length && !oldMatched[i]) {
                oldBlock.add(report.getOldVersion().get(i++));
            }
            while (j < newMatched.length && !newMatched[j]) {
                newBlock.add(report.getNewVersion().get(j++));
            }
            DiffType oldType = newBlock.isEmpty() ? DiffType.DELETED : DiffType.MODIFIED;
            DiffType newType = oldBlock.isEmpty() ? DiffType.ADDED : DiffType.MODIFIED;
            oldBlock.forEach(line -> line.setDiffType(oldType));
            newBlock.forEach(line -> line.setDiffType(newType));
            if (!oldBlock.isEmpty() || !newBlock.isEmpty()) {
                report.getOldVersionDifferences().add(oldBlock);
                report.getNewVersionDifferences().add(newBlock);
                report.setDiffExists(true);
            } else {
                // unmatched on one side only cannot stall: advance past a matched line
                if (i < oldMatched.length) {
                    i++;
                }
                if (j < newMatched.length) {
                    j++;
                }
            }
        }
    }
}
