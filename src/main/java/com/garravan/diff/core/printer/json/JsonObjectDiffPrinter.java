/*
 * Prints a JSON object as DiffLines: an opening brace line, each field one level deeper, and a
 * closing brace line. The metadata field is removed from the object first, which changes the
 * caller's node, and a non-NONE whole-object type sends the object to the default printer as one
 * block. Fields named in the metadata print through the default printer with their listed type.
 * Other fields go by kind to the default printer, back into print for objects, or to the
 * collection printer for arrays.
 */
package com.garravan.diff.core.printer.json;

import com.garravan.commons.Assert;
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
import tools.jackson.databind.node.ObjectNode;

/**
 * Prints a JSON object field by field. A garravan_diff_metadata field holds an optional type for the
 * whole object under garravan_diff_type_this, and its other entries map field names to DiffType
 * names.
 */
public class JsonObjectDiffPrinter implements ItemDiffPrinter<JsonPrintedElement> {

    /**
     * The collection printer uses the same whole-object key name.
     */
    private static String METADATA_DIFF_FIELD_OBJECT = "garravan_diff_metadata";
    private static String METADATA_DIFF_TYPE_CURRENT_OBJECT = "garravan_diff_type_this";

    /**
     * Null after the no-argument constructor; print calls both without null checks, so set them
     * first.
     */
    private ItemDiffPrinter<JsonPrintedElement> jsonDefaultDiffPrinter;
    private ItemDiffPrinter<JsonPrintedElement> jsonCollectionDiffPrinter;

    public JsonObjectDiffPrinter() {
    }

    public JsonObjectDiffPrinter(
        ItemDiffPrinter<JsonPrintedElement> jsonDefaultDiffPrinter,
        ItemDiffPrinter<JsonPrintedElement> jsonCollectionDiffPrinter
    ) {
        this.jsonDefaultDiffPrinter = jsonDefaultDiffPrinter;
        this.jsonCollectionDiffPrinter = jsonCollectionDiffPrinter;
    }

    public void setJsonDefaultDiffPrinter(ItemDiffPrinter<JsonPrintedElement> jsonDefaultDiffPrinter) {
        this.jsonDefaultDiffPrinter = jsonDefaultDiffPrinter;
    }

    public void setJsonCollectionDiffPrinter(ItemDiffPrinter<JsonPrintedElement> jsonCollectionDiffPrinter) {
        this.jsonCollectionDiffPrinter = jsonCollectionDiffPrinter;
    }

    @Override
    public List<DiffLine> print(JsonPrintedElement item, int baseIndent, ComparisonParameters comparisonParameters) {
        // Rejects arrays and scalars as well as null input.
        Assert.isTrue(item != null && item.getValue() != null && item.getValue().isObject(), "JsonNode is null or JsonNode is not ObjectNode!");
        List<DiffLine> diffLines = new ArrayList<>();
        ObjectNode printedObject = (ObjectNode) item.getValue();

        // Removing the metadata keeps it from being printed as a field. A metadata value that is
        // not an object makes this cast throw.
        ObjectNode diffFieldObject = (ObjectNode) printedObject.remove(METADATA_DIFF_FIELD_OBJECT);
        Map<String, DiffType> fieldNameDiffTypeMap = new HashMap<>();

        // Missing metadata or a missing key gives NONE; unlike the collection printer, this one
        // does not consult the item's own diff type.
        DiffType diffTypeCurrentObject = diffFieldObject != null && diffFieldObject.get(METADATA_DIFF_TYPE_CURRENT_OBJECT) != null ?
            DiffType.valueOf(diffFieldObject.remove(METADATA_DIFF_TYPE_CURRENT_OBJECT).asString()) :
            DiffType.NONE;
        // A whole-object type overrides any per-field entries, which are then never read.
        if (!diffTypeCurrentObject.equals(DiffType.NONE)) {
            item.setDiffType(diffTypeCurrentObject);
            diffLines.addAll(jsonDefaultDiffPrinter.print(item, baseIndent, comparisonParameters));
            return diffLines;
        }

        // After that removal every remaining entry maps a field name to a DiffType name; an
        // unknown name makes valueOf throw.
        if (diffFieldObject != null) {
            Iterator<Map.Entry<String, JsonNode>> fieldsIterator = diffFieldObject.properties().iterator();
            while (fieldsIterator.hasNext()) {
                Map.Entry<String, JsonNode> diffField = fieldsIterator.next();
                fieldNameDiffTypeMap.put(diffField.getKey(), DiffType.valueOf(diffField.getValue().asString()));
            }
        }

        StringBuilder openingElement = new StringBuilder();
        if (item.getFieldName() != null) {
            openingElement.append(String.format("\"%s\" : ", item.getFieldName()));
        }
        openingElement.append("{");
        // The opening line gets a path only for a named field, and it is always NONE.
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

        Iterator<Map.Entry<String, JsonNode>> fields = printedObject.properties().iterator();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field =  fields.next();
            String fieldName = field.getKey();
            JsonNode fieldValue = field.getValue();
            // Example: fields a, b and c give a and b a comma separator and c none, so no trailing
            // comma is printed.
            String separator = fields.hasNext() ? "," : null;

            // A listed field is printed whole with its type, without recursing into its nested
            // objects or arrays.
            if (fieldNameDiffTypeMap.containsKey(fieldName)) {
                DiffType diffType = fieldNameDiffTypeMap.get(fieldName);
                diffLines.addAll(
                    jsonDefaultDiffPrinter.print(
                        new JsonPrintedElement(
                            fieldName,
                            fieldValue,
                            diffType,
                            item.getPath(),
                            separator
                        ),
                        baseIndent + 1,
                        comparisonParameters
                    )
                );
            } else {
                // Unlisted fields print unmarked, dispatched by node kind.
                if (!fieldValue.isObject() && !fieldValue.isArray()) {
                    diffLines.addAll(
                        jsonDefaultDiffPrinter.print(
                            new JsonPrintedElement(
                                fieldName,
                                fieldValue,
                                null,
                                item.getPath(),
                                separator
                            ),
                            baseIndent + 1,
                            comparisonParameters
                        )
                    );
                } else if (fieldValue.isObject()) {
                    // Nested objects recurse and strip their own metadata.
                    diffLines.addAll(
                        print(
                            new JsonPrintedElement(
                                fieldName,
                                fieldValue,
                                null,
                                item.getPath(),
                                separator
                            ),
                            baseIndent + 1,
                            comparisonParameters
                        )
                    );
                } else {
                    // Arrays go to the collection printer, which may call back into this printer
                    // for object elements.
                    diffLines.addAll(
                        jsonCollectionDiffPrinter.print(
                            new JsonPrintedElement(
                                fieldName,
                                fieldValue,
                                null,
                                item.getPath(),
                                separator
                            ),
                            baseIndent + 1,
                            comparisonParameters
                        )
                    );
                }
            }
        }

        // An empty object reaches here right after the opening line, giving just two brace lines.
        String closingElement = item.getSeparator() != null ? "}" + item.getSeparator() : "}";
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
}
