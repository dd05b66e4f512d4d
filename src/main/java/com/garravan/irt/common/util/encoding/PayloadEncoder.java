/*
 * Masks XML and JSON payloads, message property values, configuration difference messages and diff
 * report lines so that their shape stays while the data is hidden. Whole payloads are parsed,
 * walked recursively and re-serialized pretty-printed; diff lines and messages are edited as text,
 * with values located by regex or by counting quotes. Each value goes through
 * encodeAndTruncateValue, which keeps booleans and null-like words, turns digits into 9, letters
 * into x or X and other symbols into #, and cuts long text. Public methods either return new bytes
 * or change their argument in place, logging any failure and rethrowing it as
 * ApplicationException.
 */
package com.garravan.irt.common.util.encoding;

import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractMessageProperty;
import com.garravan.irt.common.util.xml.SecureSaxBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

@Slf4j
public class PayloadEncoder {

    /**
     * Captures each double-quoted run in a diff line, so in <a b="Bob" c="12"> the values Bob and
     * 12 become the groups to mask.
     */
    private static final Pattern PATTERN_XML_ATTRIBUTES = Pattern.compile("\"([^\"]+)\"");
    /**
     * Greedy, so the match spans from the first > to the last < of the line: in <a>1</a><b>2</b>
     * the group is 1</a><b>2, which is masked as one value.
     */
    private static final Pattern PATTERN_XML_VALUES = Pattern.compile(">(.+)<");

    private static final String DIFFERENT_VALUES_MSG_TEMPLATE = "Property %s has different values: '%s' (expected) and '%s' (actual).";
    /**
     * Escapes the template's parentheses, then fills the property-name slot with .+ and the two
     * value slots with (.*), so the expected and actual values are the only groups and the
     * property name stays readable.
     */
    private static final Pattern PATTERN_DYNAMIC_CONFIGURATION_DIFFERENCE = Pattern.compile(String.format(DIFFERENT_VALUES_MSG_TEMPLATE.replace("(", "\\(").replace(")", "\\)"), ".+", "(.*)", "(.*)"));

    /**
     * Parses the payload, masks every attribute value and the text of every leaf element in place,
     * then serializes the tree pretty-printed as UTF-8 bytes.
     */
    public static byte[] encodeXml(byte[] payload) {
        try {

            Document document = parseXmlDocument(payload);

            Element rootElement = document.getRootElement();

            encodeXmlElement(rootElement);

            String encodedXml = writeXmlDocumentToString(document);

            return encodedXml.getBytes(UTF_8);
        } catch (Exception ex) {
            log.error("Cannot encode xml: ", ex);
            // The cause only goes to the log; callers see a fixed message.
            throw new ApplicationException("Cannot encode xml: ");
        }
    }

    /**
     * Only text that both starts with [ and ends with ] is parsed as an array; anything else must
     * be a JSON object, so a bare string or number payload fails and raises ApplicationException.
     */
    public static byte[] encodeJson(byte[] payload) {
        try {
            String stringifiedPayload = new String(payload, UTF_8);
            // Strips a leading byte order mark and surrounding whitespace before parsing.
            stringifiedPayload = stringifiedPayload.replaceAll("^\uFEFF","").trim();

            boolean isArray = false;
            // An array payload is parsed as a whole, so it may hold any number of objects or
            // primitives.
            if (stringifiedPayload.startsWith("[") && stringifiedPayload.endsWith("]")) {
                isArray = true;
            }

            Object json = isArray ? new JSONArray(stringifiedPayload) : new JSONObject(stringifiedPayload);
            // Mutates json in place, so the same object is serialized next.
            encodeJsonObject(json);

            // Indent of 2.
            String encodedJson = isArray ? ((JSONArray) json).toString(2) : ((JSONObject) json).toString(2);

            return encodedJson.getBytes(UTF_8);
        } catch (Exception ex) {
            log.error("Cannot encode json: ", ex);
            throw new ApplicationException("Cannot encode json");
        }
    }

    /**
     * Rewrites each property's value in place; a null or empty list returns at once, and a null
     * value stays null.
     */
    public static void encodeMessageProperties(List<? extends AbstractMessageProperty> messageProperties) {

        try {

            if (CollectionUtils.isEmpty(messageProperties)) {
                return;
            }

            for (AbstractMessageProperty messageProperty: messageProperties) {
                messageProperty.setValue(encodeAndTruncateStringValue(messageProperty.getValue()));
            }

        } catch (Exception ex) {
            log.error("Cannot encode dynamic properties: ", ex);
            throw new ApplicationException("Cannot encode dynamic properties");
        }
    }

    /**
     * Masks the expected and actual values in each message that follows the different-values
     * template, e.g. the values 'Ab' and '12' become 'Xx' and '99'; other messages are copied
     * unchanged. Results are written back by index, so the list must support set.
     */
    public static void encodeDynamicConfigurationDifferences(List<String> differences) {

        try {

            if (CollectionUtils.isEmpty(differences)) {
                return;
            }

            for (int i = 0; i < differences.size(); i++) {

                differences.set(i, encodeValuesUsingRegexp(differences.get(i), PATTERN_DYNAMIC_CONFIGURATION_DIFFERENCE));

            }

        } catch (Exception ex) {
            log.error("Cannot encode dynamic configuration differences: ", ex);
            throw new ApplicationException("Cannot encode dynamic configuration differences");
        }
    }

    /**
     * Masks both version listings, then the grouped differences; a null report or a null list ends
     * up as an ApplicationException through the catch.
     */
    public static void encodeDiffReport(DiffReport diffReport) {

        try {

            for (DiffLine diffLine: diffReport.getOldVersion()) {
                encodeDiffLine(diffLine);
            }

            for (DiffLine diffLine: diffReport.getNewVersion()) {
                encodeDiffLine(diffLine);
            }

            encodeOldAndNewDifferences(diffReport);

        } catch (Exception ex) {
            log.error("Cannot encode diff report: ", ex);
            throw new ApplicationException("Cannot encode diff report");
        }
    }

    /**
     * Masks every line of each group in the old and new difference lists, in place.
     */
    public static void encodeOldAndNewDifferences(DiffReport diffReport) {

        try {

            for (List<DiffLine> diffLines: diffReport.getOldVersionDifferences()) {
                for (DiffLine diffLine: diffLines) {
                    encodeDiffLine(diffLine);
                }
            }

            for (List<DiffLine> diffLines: diffReport.getNewVersionDifferences()) {
                for (DiffLine diffLine: diffLines) {
                    encodeDiffLine(diffLine);
                }
            }

        } catch (Exception ex) {
            log.error("Cannot encode old and new differences: ", ex);
            throw new ApplicationException("Cannot encode old and new differences");
        }
    }

    /**
     * Lines of any other file type are left as they are.
     */
    private static void encodeDiffLine(DiffLine diffLine) {
        if (FileType.XML.equals(diffLine.getFileType())) {
            encodeXmlDiffLine(diffLine);
        } else if (FileType.JSON.equals(diffLine.getFileType())) {
            encodeJsonDiffLine(diffLine);
        }
    }

    private static void encodeXmlDiffLine(DiffLine diffLine) {

        if (diffLine.getSourceLine().contains("xml version") && diffLine.getNumber() == 0 ||
                diffLine.getSourceLine().contains("xmlns:") && (diffLine.getNumber() == 0 || diffLine.getNumber() == 1)) {
            return;
        }

        // Attribute values are masked first; then at most one text span between > and < is masked,
        // e.g. <name lang="en">John</name> becomes <name lang="xx">Xxxx</name>.
        String result = encodeValuesUsingRegexp(diffLine.getSourceLine(), PATTERN_XML_ATTRIBUTES);

        StringBuffer valueStringBuffer = new StringBuffer();
        Matcher matcherValue = PATTERN_XML_VALUES.matcher(result);
        if (matcherValue.find()) {
            String value = matcherValue.group(1);
            String encodedValue = encodeAndTruncateStringValue(value);
            // Pattern.quote makes a value with regex symbols match literally; only its first
            // occurrence inside the match is replaced.
            matcherValue.appendReplacement(valueStringBuffer, matcherValue.group(0).replaceFirst(Pattern.quote(value), encodedValue));
        }
        matcherValue.appendTail(valueStringBuffer);
        result = valueStringBuffer.toString();

        diffLine.setSourceLine(result);
    }

    /**
     * Locates the value on one pretty-printed JSON line by counting double quotes and masks just
     * that span, keeping key, indentation and trailing comma. Lines that match none of the four
     * cases, such as { or "items": [, stay unchanged.
     */
    private static void encodeJsonDiffLine(DiffLine diffLine) {

        String source = diffLine.getSourceLine();
        int stringLength = StringUtils.length(source);
        int quotesCount = StringUtils.countMatches(source, "\"");
        int indexOfFirstQuote = StringUtils.ordinalIndexOf(source, "\"", 1);
        int indexOfSecondQuote = StringUtils.ordinalIndexOf(source, "\"", 2);
        int indexOfLastQuote = StringUtils.ordinalIndexOf(source, "\"", quotesCount);
        int indexOfColon = StringUtils.indexOf(source, ":", indexOfSecondQuote);
        int indexOfComma = StringUtils.indexOf(source, ",", indexOfSecondQuote);

        int encodeFromIndex = -1;
        int encodeToIndex = -1;

        if (quotesCount > 2) {
            // It means there is both key and value and probably there are some symbols between them
            int indexOfKeyEnd = indexOfUnescapedQuote(source, indexOfFirstQuote + 1);
            // Skips past the key's closing quote and the value's opening quote, ignoring
            // backslash-escaped quotes: in   "name": "John", the span is John, giving   "name":
            // "Xxxx",. If no key end is found before the last quote, the span starts right after
            // the first quote.
            encodeFromIndex = indexOfKeyEnd > -1 && indexOfKeyEnd < indexOfLastQuote ?
                    indexOfUnescapedQuote(source, indexOfKeyEnd + 1) + 1 : indexOfFirstQuote + 1;
            encodeToIndex = indexOfLastQuote;
        } else if (quotesCount == 2 && indexOfColon > -1 &&
                //it means that we don't think of value as an object or array, but as a simple value
                StringUtils.indexOf(source, "{", indexOfSecondQuote) == -1 &&
                StringUtils.indexOf(source, "[", indexOfSecondQuote) == -1) {
            // A key with an unquoted scalar value: in   "age": 42, the span is the text between
            // colon and comma, " 42", which is masked to " 99".
            encodeFromIndex = indexOfColon + 1;
            encodeToIndex = indexOfComma > -1 ? indexOfComma : stringLength;
        } else if (quotesCount == 2 && indexOfColon == -1) {
            // A string item of an array: in   "abc", the span between the quotes becomes xxx.
            encodeFromIndex = indexOfFirstQuote + 1;
            encodeToIndex = indexOfLastQuote;
        } else if (quotesCount == 0) {

            // An unquoted array item, a number, true or false, with an optional trailing comma. In
            // 12, the span runs from 0 to the comma, so the indentation is kept and 12 becomes 99;
            // true and false come back unchanged from masking, and null passes none of the tests.
            int indexOfLastComma = StringUtils.lastIndexOf(source, ",");

            String possibleJavaPrimitive = source;
            if (indexOfLastComma > -1) {
                possibleJavaPrimitive = StringUtils.substring(source, 0, indexOfLastComma);
            }
            possibleJavaPrimitive = possibleJavaPrimitive.trim();

            if (isNumber(possibleJavaPrimitive) ||
                    StringUtils.equalsIgnoreCase(possibleJavaPrimitive, "true") ||
                    StringUtils.equalsIgnoreCase(possibleJavaPrimitive, "false")) {
                encodeFromIndex = 0;
                encodeToIndex = indexOfLastComma > -1 ? indexOfComma : stringLength;
            }

        }

        if (encodeFromIndex >= 0 && encodeToIndex >= 0) {
            String partToEncode = StringUtils.substring(source, encodeFromIndex, encodeToIndex);
            String result = StringUtils.substring(source, 0, encodeFromIndex) +
                    encodeAndTruncateStringValue(partToEncode) +
                    StringUtils.substring(source, encodeToIndex, stringLength);

            diffLine.setSourceLine(result);
        }
    }

    /**
     * Returns the index of the first double quote at or after fromIndex with an even number of
     * backslashes right before it, or -1 if there is none. For "a\"b" searched from 1, the quote
     * at 3 follows one backslash and is skipped, so 5 is returned.
     */
    private static int indexOfUnescapedQuote(String source, int fromIndex) {
        int index = source.indexOf('"', fromIndex);
        while (index > 0) {
            int backslashes = 0;
            while (index - backslashes - 1 >= 0 && source.charAt(index - backslashes - 1) == '\\') {
                backslashes++;
            }
            if (backslashes % 2 == 0) {
                return index;
            }
            index = source.indexOf('"', index + 1);
        }
        return index;
    }

    /**
     * Copies source, replacing every match of pattern with the match itself in which each
     * capturing group is masked, e.g. a="Bob" b="12" with the attribute pattern gives a="Xxx"
     * b="99". quoteReplacement keeps any $ or \ in the rebuilt match literal.
     */
    private static String encodeValuesUsingRegexp(String source, Pattern pattern) {

        Matcher matcher = pattern.matcher(source);

        StringBuffer stringBuffer = new StringBuffer();
        while (matcher.find()) {

            String replacement = matcher.group(0);

            for (int i = matcher.groupCount(); i >= 1; i--) {
                String value = matcher.group(i);
                String encodedValue = encodeAndTruncateStringValue(value);
                // Replaces each group at its own position inside the match, last group first so
                // earlier positions stay valid.
                int start = matcher.start(i) - matcher.start();
                int end = matcher.end(i) - matcher.start();
                replacement = replacement.substring(0, start) + encodedValue + replacement.substring(end);
            }

            matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }


    /**
     * Malformed XML throws JDOMException here, which encodeXml turns into an ApplicationException.
     */
    private static Document parseXmlDocument(byte[] payload) throws JDOMException, IOException {
        SAXBuilder builder = SecureSaxBuilder.newPayloadSaxBuilder();

        return builder.build(new ByteArrayInputStream(payload));
    }

    /**
     * Masks all attribute values, then recurses into child elements; text is masked only on
     * elements without child elements, so text mixed with child elements keeps its original
     * content.
     */
    private static void encodeXmlElement(Element element) {
        List<Attribute> attributes = element.getAttributes();
        for (Attribute attribute : attributes) {
            attribute.setValue(encodeAndTruncateStringValue(attribute.getValue()));
        }

        List<Element> children = element.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            element.setText(encodeAndTruncateStringValue(element.getText()));
        }

        for (Element child : children) {
            encodeXmlElement(child);
        }
    }

    /**
     * The pretty format re-indents the tree, so the output layout can differ from the input.
     */
    private static String writeXmlDocumentToString(Document document) {
        XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
        return xmlOutputter.outputString(document);
    }


    /**
     * Walks arrays and objects depth first and replaces each scalar with its masked form in place;
     * JSON nulls are skipped and stay null, and any other object is ignored.
     */
    private static void encodeJsonObject(Object object) {
        if (object instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) object;
            for (int i = 0; i < jsonArray.length(); i++) {
                Object jsonArrayItem = jsonArray.get(i);

                if (jsonArray.isNull(i)) {
                    continue;
                }

                if (jsonArrayItem instanceof JSONArray || jsonArrayItem instanceof JSONObject) {
                    encodeJsonObject(jsonArrayItem);
                } else {
                    jsonArray.put(i, encodeAndTruncateValue(jsonArrayItem));
                }

            }
        } else if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            // put on a key that already exists only changes its value, so writing while iterating
            // keySet doesn't alter the set being iterated.
            for (String key : jsonObject.keySet()) {

                if (jsonObject.isNull(key)) {
                    continue;
                }

                Object jsonObjectItem = jsonObject.get(key);
                if (jsonObjectItem instanceof JSONArray || jsonObjectItem instanceof JSONObject) {
                    encodeJsonObject(jsonObjectItem);
                } else if (jsonObjectItem != null) {
                    jsonObject.put(key, encodeAndTruncateValue(jsonObjectItem));
                }
            }
        }
    }

    /**
     * The cast holds because a String input, or null, comes back from encodeAndTruncateValue as a
     * String or null.
     */
    private static String encodeAndTruncateStringValue(String value) {
        return (String) encodeAndTruncateValue(value);
    }

    /**
     * Booleans and null pass through; Double, Integer, Long, Short and BigDecimal are masked and
     * rebuilt as numbers; anything else, including Float, is handled as text and returned as a
     * String. Text reading as true, false or null is kept, numeric text is masked digit by digit,
     * and other text goes through encodeValue and is cut to 20 characters plus '...'.
     */
    private static Object encodeAndTruncateValue(Object object) {

        if (object == null) {
            return null;
        }

        if (object instanceof Boolean) {
            return object;
        }

        if (object instanceof Double || object instanceof Integer || object instanceof Long ||
                object instanceof Short || object instanceof BigDecimal) {

            // Each number maps back to its own type, an int widening to long; every digit becomes
            // 9, so 1234 becomes 9999.
            String encodedValue = encodeNumber(object);

            if (object instanceof BigDecimal) {
                return new BigDecimal(encodedValue);
            } else if (object instanceof Double) {
                return Double.valueOf(encodedValue);
            } else if (object instanceof Integer) {
                return Long.valueOf(encodedValue);
            } else if (object instanceof Long) {
                return Long.valueOf(encodedValue);
            } else {
                return Short.valueOf(encodedValue);

            }

        } else {
            String stringValue = String.valueOf(object);
            String stringValueTrimmed = stringValue.trim();

            // The test uses the trimmed text, but the original untrimmed text is returned.
            if ("true".equalsIgnoreCase(stringValueTrimmed) ||
                    "false".equalsIgnoreCase(stringValueTrimmed) ||
                    "null".equalsIgnoreCase(stringValueTrimmed)) {
                return stringValue;
            }


            // Masks the untrimmed text, so surrounding spaces survive: " 42" becomes " 99", still
            // as a String.
            if (isNumber(stringValueTrimmed)) {
                return encodeNumber(object);
            } else {

                String encodedValue = encodeValue(stringValue);

                // A 25-letter lowercase word, for example, becomes 20 x's followed by ..., 23
                // characters in all.
                if (encodedValue.length() > 20) {
                    encodedValue = encodedValue.substring(0, 20) + "...";
                }

                return encodedValue;
            }
        }
    }

    /**
     * Replaces every digit with 9, keeping sign, point and exponent. Results over 20 characters
     * are cut to 20 with the exponent kept at the end: 1.2345678901234567E-5 (21 characters) masks
     * to 9.9999999999999999E-9, which is cut to 9.999999999999999E-9. A cut that lands right after
     * the decimal point drops the point too.
     */
    private static String encodeNumber(Object object) {
        String encodedValue = String.valueOf(object).replaceAll("(\\d)", "9");
        if (encodedValue.length() > 20) {
            int indexOfExponent = StringUtils.indexOfIgnoreCase(encodedValue, "E");
            String exponent = indexOfExponent > -1 ? encodedValue.substring(indexOfExponent) : "";
            encodedValue = encodedValue.substring(0, 20 - exponent.length());
            if (encodedValue.endsWith(".")) {
                encodedValue = encodedValue.substring(0, encodedValue.length() - 1);
            }
            encodedValue = encodedValue + exponent;
        }
        return encodedValue;
    }

    /**
     * Maps lowercase letters to x, uppercase and caseless letters to X, ASCII digits to 9 and any
     * other non-space character to #, so Ab1-c becomes Xx9#x. The # step runs last and its class
     * excludes x, X and 9, so earlier replacements are kept; titlecase and modifier letters fall
     * into #, and whitespace is kept.
     */
    private static String encodeValue(String value) {
        return value.
                replaceAll("([\\p{Ll}])", "x").
                replaceAll("([\\p{Lu}\\p{Lo}])", "X").
                replaceAll("(\\d)", "9").
                replaceAll("([^\\p{Ll}\\p{Lu}\\p{Lo}0-9\\s])", "#");
    }

    /**
     * Accepts anything the BigDecimal constructor parses, such as -1.5E3, but not surrounding
     * spaces, so callers pass trimmed text.
     */
    private static boolean isNumber(String numberString) {
        try {
            new BigDecimal(numberString);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

}
