package com.garravan.irt.devops.namingvalidation.domain;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads naming convention rules from CSV text: one rule per line as "tag name,object type,regex"
 * (or separated by semicolons); a first line naming the columns is skipped. A field may be quoted
 * with double quotes, where two double quotes stand for one.
 */
public final class NamingConventionRuleCsvRowConverter {

    private NamingConventionRuleCsvRowConverter() {
    }

    public static List<NamingConventionRuleCsvRow> convertCsvStringToObject(String csv) {
        List<NamingConventionRuleCsvRow> rows = new ArrayList<>();
        if (StringUtils.isBlank(csv)) {
            return rows;
        }
        String[] lines = csv.split("\\r?\\n");
        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
            String line = lines[lineIndex];
            if (StringUtils.isBlank(line)) {
                continue;
            }
            List<String> fields = splitLine(line);
            if (lineIndex == 0 && !fields.isEmpty() && "name".equalsIgnoreCase(fields.get(0).trim())) {
                continue;
            }
            if (fields.size() < 3) {
                throw new IllegalArgumentException(String.format(
                    "Line %d of the naming convention rules must have 3 fields (tag name, object type, regex): %s", lineIndex + 1, line
                ));
            }
            rows.add(new NamingConventionRuleCsvRow(fields.get(0).trim(), fields.get(1).trim(), fields.get(2).trim()));
        }
        return rows;
    }

    private static List<String> splitLine(String line) {
        char separator = line.indexOf(';') >= 0 && line.indexOf(',') < 0 ? ';' : ',';
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int index = 0; index < line.length(); index++) {
            char character = line.charAt(index);
            if (quoted) {
                if (character == '"' && index + 1 < line.length() && line.charAt(index + 1) == '"') {
                    field.append('"');
                    index++;
                } else if (character == '"') {
                    quoted = false;
                } else {
                    field.append(character);
                }
            } else if (character == '"') {
                quoted = true;
            } else if (character == separator) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(character);
            }
        }
        fields.add(field.toString());
        return fields;
    }
}
