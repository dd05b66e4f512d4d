/*
 * Prints a JSON array as DiffLines: an opening bracket line, each element one level deeper, and a
 * closing bracket line. A trailing metadata object is first removed from the array, which changes
 * the caller's node. If that object marks the whole array with a type other than NONE, the default
 * printer prints the array as one block. Otherwise its diff_type gives the type for surplus
 * elements, and its other fields map element hashes to counts of equal elements that print
 * unmarked.
 */
package com.garravan.diff.core.printer.json;

import com.garravan.commons.Assert;
import com.garravan.commons.HashBuilder;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.JsonPrintedElement;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.diff.core.printer.ItemDiffPrinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

public class JsonCollectionDiffPrinter implements ItemDiffPrinter<JsonPrintedElement> {

    /**
     * Metadata key naming a type for the whole array; the object printer reads the same key name.
     */
    private static String METADATA_DIFF_TYPE_CURRENT_OBJECT = "garravan_diff_type_this";
    private static String DIFF_TYPE_FIELD = "diff_type";

    /**
     * Both collaborators are null after the no-argument constructor and must be set before print,
     * which calls them without null checks.
     */
    private ItemDiffPrinter<JsonPrintedElement> jsonDefaultDiffPrinter;
    private ItemDiffPrinter<JsonPrintedElement> jsonObjectDiffPrinter;

    public JsonCollectionDiffPrinter() {
    }

    public JsonCollectionDiffPrinter(
        ItemDiffPrinter<JsonPrintedElement> jsonDefaultDiffPrinter,
        ItemDiffPrinter<JsonPrintedElement> jsonObjectDiffPrinter
    ) {
        this.jsonDefaultDiffPrinter = jsonDefaultDiffPrinter;
        this.jsonObjectDiffPrinter = jsonObjectDiffPrinter;
    }

    public void setJsonDefaultDiffPrinter(ItemDiffPrinter<JsonPrintedElement> jsonDefaultDiffPrinter) {
        this.jsonDefaultDiffPrinter = jsonDefaultDiffPrinter;
    }

    public void setJsonObjectDiffPrinter(ItemDiffPrinter<JsonPrintedElement> jsonObjectDiffPrinter) {
        this.jsonObjectDiffPrinter = jsonObjectDiffPrinter;
    }

    @Override
    public List<DiffLine> print(JsonPrintedElement item, int baseIndent, ComparisonParameters comparisonParameters) {
        // Also rejects objects and scalars, so callers must route only arrays here.
        Assert.isTrue(item != null && item.getValue() != null && item.getValue().isArray(), "JsonNode is null or JsonNode is not ArrayNode!");
        List<DiffLine> diffLines = new ArrayList<>();
        ArrayNode printedArray = (ArrayNode) item.getValue();

        // Detaching the metadata element here keeps it out of the printed elements and out of the
        // index range used below.
        ObjectNode diffFieldObject = getDiffFieldObject(printedArray);
        Map<String, Integer> hashValueCountNonDiffMap = new HashMap<>();
        DiffType diffType = null;
        if (diffFieldObject != null) {
            // Reading garravan_diff_type_this also removes it. If it is missing, the item's own type
            // is used, and a null item type also counts as not NONE here.
            DiffType diffTypeCurrentObject = diffFieldObject.get(METADATA_DIFF_TYPE_CURRENT_OBJECT) != null ?
                DiffType.valueOf(diffFieldObject.remove(METADATA_DIFF_TYPE_CURRENT_OBJECT).asString()) :
                item.getDiffType();

            if (!DiffType.NONE.equals(diffTypeCurrentObject)) {
                item.setDiffType(diffTypeCurrentObject);
                diffLines.addAll(jsonDefaultDiffPrinter.print(item, baseIndent, comparisonParameters));
                return diffLines;
            }

            // diff_type is known to exist because getDiffFieldObject checks for it; removing it
            // leaves only hash-count entries. An unknown name makes valueOf throw.
            diffType = DiffType.valueOf(diffFieldObject.remove(DIFF_TYPE_FIELD).asString());
            Iterator<Map.Entry<String, JsonNode>> fieldsIterator = diffFieldObject.properties().iterator();
            while (fieldsIterator.hasNext()) {
                Map.Entry<String, JsonNode> diffField = fieldsIterator.next();
                hashValueCountNonDiffMap.put(diffField.getKey(), diffField.getValue().asInt());
            }
        }

        StringBuilder openingElement = new StringBuilder();
        if (item.getFieldName() != null) {
            openingElement.append(String.format("\"%s\" : ", item.getFieldName()));
        }
        openingElement.append("[");
        // The opening line carries a path only for a named field, and it is always NONE even when
        // elements are marked.
        diffLines.add(
            DiffLine.create(
                null,
                openingElement.toString(),
                DiffType.NONE,
                FileType.JSON,
                item.getFieldName() != null ? item.getPath() : null,
                baseIndent
            )
        );

        // An empty array skips this block and prints only the two bracket lines.
        if (printedArray.size() > 0) {
            int indexOfLastElement = printedArray.size() - 1;
            String separator = ",";
            // Every element but the last gets a comma; the last gets a null separator so that no
            // trailing comma is printed.
            for(int ind = 0; ind < indexOfLastElement; ind ++) {
                printOneElement(diffLines, printedArray.get(ind), hashValueCountNonDiffMap, diffType, item.getPath(), separator, baseIndent, comparisonParameters);
            }

            printOneElement(diffLines, printedArray.get(indexOfLastElement), hashValueCountNonDiffMap, diffType, item.getPath(), null, baseIndent, comparisonParameters);
        }

        String closingElement = item.getSeparator() != null ? "]" + item.getSeparator() : "]";
        diffLines.add(
            DiffLine.create(
                null,
                closingElement,
                DiffType.NONE,
                FileType.JSON,
                item.getFieldName() != null ? item.getPath() : null,
                baseIndent
            )
        );
        return diffLines;
    }

    /**
     * Count lookups succeed only if the metadata keys were built by HashBuilder from the same
     * element text.
     */
    private String hash(String data) {
        return HashBuilder.init().append(data).build();
    }

    private void printOneElement(
        List<DiffLine> diffLines,
        JsonNode value,
        Map<String, Integer> hashValueCountNonDiffMap,
        DiffType diffType,
        String path,
        String separator,
        int baseIndent,
        ComparisonParameters comparisonParameters
    ) {
        // Example: with count 2 for hash h and three equal elements, the first reads 2 and leaves
        // 1, the second reads 1 and leaves 0, and the third reads 0 and is printed with diffType.
        // Any later equal element also reads 0.
        String hashOfValue = hash(value.toString());
        Integer countNonDiff = hashValueCountNonDiffMap.get(hashOfValue);
        if (countNonDiff != null && countNonDiff > 0) {
            hashValueCountNonDiffMap.put(hashOfValue, countNonDiff - 1);
        }
        // The test uses the count read before the decrement, so only elements found after the
        // count is spent are marked; such an element is printed whole as one block.
        if (countNonDiff != null && countNonDiff == 0) {
            diffLines.addAll(
                jsonDefaultDiffPrinter.print(
                    new JsonPrintedElement(
                        null,
                        value,
                        diffType,
                        path,
                        separator
                    ),
                    baseIndent + 1,
                    comparisonParameters
                )
            );
        } else {
            // Elements with unlisted hashes or unspent counts print unmarked, dispatched by node
            // kind with a null diff type.
            if (!value.isObject() && !value.isArray()) {
                diffLines.addAll(
                    jsonDefaultDiffPrinter.print(
                        new JsonPrintedElement(
                            null,
                            value,
                            null,
                            path,
                            separator
                        ),
                        baseIndent + 1,
                        comparisonParameters
                    )
                );
            } else if (value.isObject()) {
                diffLines.addAll(
                    jsonObjectDiffPrinter.print(
                        new JsonPrintedElement(
                            null,
                            value,
                            null,
                            path,
                            separator
                        ),
                        baseIndent + 1,
                        comparisonParameters
                    )
                );
            } else {
                // Nested arrays recurse, so each one may carry, and lose, its own trailing
                // metadata object.
                diffLines.addAll(
                    print(
                        new JsonPrintedElement(
                            null,
                            value,
                            null,
                            path,
                            separator
                        ),
                        baseIndent + 1,
                        comparisonParameters
                    )
                );
            }
        }
    }

    /**
     * Only the last element is checked, and only an object holding diff_type counts; it is removed
     * from the array and returned. Example: three numbers followed by such an object leave three
     * numbers. Otherwise the array is untouched and null is returned.
     */
    private ObjectNode getDiffFieldObject(ArrayNode printedArray) {
        if (printedArray.size() > 0) {
            JsonNode jsonNode = printedArray.get(printedArray.size() - 1);
            if (
                jsonNode.isObject() &&
                    jsonNode.get(DIFF_TYPE_FIELD) != null
            ) {
                printedArray.remove(printedArray.size() - 1);
                return (ObjectNode) jsonNode;
            }
        }
        return null;
    }
}
