/*
 * Renders any JSON node as Jackson pretty-printed text and turns each non-blank line into a
 * DiffLine carrying the item's path and diff type, or NONE when that is null. The other printers
 * use it for scalars and for subtrees marked with a single type.
 */
package com.garravan.diff.core.printer.json;

import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.JsonPrintedElement;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.diff.core.printer.ItemDiffPrinter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.util.DefaultIndenter;
import tools.jackson.core.util.DefaultPrettyPrinter;
import tools.jackson.databind.ObjectMapper;

public class JsonDefaultDiffPrinter implements ItemDiffPrinter<JsonPrintedElement> {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonDefaultDiffPrinter.class);

    @Override
    public List<DiffLine> print(JsonPrintedElement item, int baseIndent, ComparisonParameters comparisonParameters) {
        List<DiffLine> diffLines = new ArrayList<>();
        try {
            ObjectMapper mapper = new ObjectMapper();
            DefaultPrettyPrinter prettyPrinter = (new DefaultPrettyPrinter());
            // Puts each array element on its own line, as object fields already are, so nesting
            // shows up as leading spaces.
            prettyPrinter.indentArraysWith(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE);
            // Splitting on either character turns a CR LF pair into an empty string, which the
            // filter below drops.
            List<String> jsonLines = new ArrayList<>(
                Arrays.asList(
                    mapper.writer().with(prettyPrinter).writeValueAsString(item.getValue()).split("[\n\r]")
                )
            );
            CollectionUtils.filter(
                jsonLines,
                new Predicate<String>() {

                    @Override
                    public boolean evaluate(String s) {
                        return StringUtils.isNotBlank(s);
                    }
                }
            );
            // The field name prefixes only the first line, such as an opening brace or the scalar
            // itself.
            if (item.getFieldName() != null) {
                String newValue = String.format("\"%s\" : ", item.getFieldName()) + jsonLines.get(0);
                jsonLines.remove(0);
                jsonLines.add(0, newValue);
            }
            // The separator goes on the last line only, after a closing bracket or brace or the
            // scalar itself.
            if (item.getSeparator() != null) {
                int ind = jsonLines.size() - 1;
                String newValue = jsonLines.get(ind) + item.getSeparator();
                jsonLines.remove(ind);
                jsonLines.add(ind, newValue);
            }
            // The default indenter adds two spaces per level, so four leading spaces give
            // baseIndent + 2.
            for (String line : jsonLines) {
                int localIndent = 0;
                // Filtered lines are non-blank, so a non-space character ends this scan within the
                // line.
                while (line.charAt(localIndent) == ' ') {
                    localIndent++;
                }
                int indent = baseIndent + localIndent / 2;

                String sourceLine = line.substring(localIndent);
                if (StringUtils.isNotBlank(sourceLine)) {
                    diffLines.add(
                        DiffLine.create(
                            null,
                            sourceLine.replaceAll("[\n\r]", ""),
                            item.getDiffType() != null ? item.getDiffType() : DiffType.NONE,
                            FileType.JSON,
                            item.getPath(),
                            indent
                        )
                    );
                }
            }
            return diffLines;
        } catch (Throwable ex) {
            // Any failure is logged with the field name and node text, then rethrown unchecked.
            LOGGER.error("Exception was thrown while preparing diff results for json node " + item.getFieldName() + ". Node's string:\n " + item.getValue().toString(), ex);
            throw new RuntimeException(ex);
        }
    }
}
