/*
 * Turns documentation text that should hold a JSON object, possibly wrapped in markdown code
 * fences, into plain text or HTML. parse strips the fences and maps the rest onto
 * IflowDocumentationJson with one shared mapper. The String overloads of toPlainText and toHtml
 * call parse and fall back to the raw input, escaped for HTML, when it yields null. The object
 * overloads write the purpose and then four list sections in a fixed order, leaving out a blank
 * purpose and any null or empty list.
 */
package com.garravan.irt.ai.domain.documentation;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Renders {@link IflowDocumentationJson} (or a raw JSON documentation string) into plain text
 * and HTML.
 *
 * <p>{@link #parse(String)} returns {@code null} when the input isn't the expected JSON shape.
 */
@Slf4j
public class IflowDocumentationRenderer {

    /**
     * Shared by every parse call; with trailing-token failure disabled, anything after the first
     * complete JSON value is ignored instead of failing the read.
     */
    private static final ObjectMapper OBJECT_MAPPER = JsonMapper.builder()
                                    .disable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .build();

    private IflowDocumentationRenderer() {
    }

    /**
     * Parses a JSON documentation string. Returns {@code null} when {@code documentationText} is blank
     * or does not parse into {@link IflowDocumentationJson}.
     */
    public static IflowDocumentationJson parse(String documentationText) {
        // Covers null, empty and whitespace-only input, so the length call in the catch below
        // never sees a null string.
        if (StringUtils.isBlank(documentationText)) {
            log.debug("#parse: documentationText is blank, returning null");
            return null;
        }
        try {
            // Strip markdown code fences around the JSON before parsing.
            String cleaned = stripMarkdownFences(documentationText);
            return OBJECT_MAPPER.readValue(cleaned, IflowDocumentationJson.class);
        } catch (Exception exception) {
            log.warn("#parse: failed to parse documentation as IflowDocumentationJson (length={}), "
                            + "returning null: {}",
                    documentationText.length(), exception.getMessage());
            return null;
        }
    }

    /**
     * Renders the JSON document as plain text. Falls back to the raw input if parsing fails.
     */
    public static String toPlainText(String documentationText) {
        IflowDocumentationJson json = parse(documentationText);
        if (json == null) {
            // Returned unchanged, so null stays null and unparseable text passes through as it is.
            return documentationText;
        }
        return toPlainText(json);
    }

    public static String toPlainText(IflowDocumentationJson json) {
        if (json == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(json.getPurpose())) {
            sb.append("Purpose: ").append(json.getPurpose());
        }
        appendListSection(sb, "Flow Overview", json.getFlowOverview());
        appendListSection(sb, "External Systems", json.getExternalSystems());
        appendListSection(sb, "Processing Logic and Transformations", json.getProcessingLogicAndTransformations());
        appendListSection(sb, "Error Handling", json.getErrorHandling());
        // Trimming drops the leading blank lines a section adds when there is no purpose: with a
        // blank purpose and flow overview ["A"] the builder starts with two newlines, and the
        // result starts at "Flow Overview:".
        return sb.toString().trim();
    }

    /**
     * Renders the JSON document as HTML with escaped text content.
     * Falls back to the HTML-escaped raw input if parsing fails.
     */
    public static String toHtml(String documentationText) {
        IflowDocumentationJson json = parse(documentationText);
        if (json == null) {
            // Unlike the plain-text fallback, the raw text is escaped so it can be placed into
            // HTML; null still returns null.
            return documentationText == null ? null : escapeHtml(documentationText);
        }
        return toHtml(json);
    }

    public static String toHtml(IflowDocumentationJson json) {
        if (json == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(json.getPurpose())) {
            sb.append("<strong>1) Purpose</strong><br>");
            sb.append(escapeHtml(json.getPurpose()));
        }
        appendHtmlListSection(sb, "2) Flow Overview", json.getFlowOverview());
        appendHtmlListSection(sb, "3) External Systems", json.getExternalSystems());
        appendHtmlListSection(sb, "4) Processing Logic and Transformations", json.getProcessingLogicAndTransformations());
        appendHtmlListSection(sb, "5) Error Handling", json.getErrorHandling());
        // Not trimmed, so with a blank purpose the output begins with the first section's two br
        // tags.
        return sb.toString();
    }

    private static void appendListSection(StringBuilder sb, String title, List<String> items) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        sb.append("\n\n").append(title).append(":");
        for (String item : items) {
            // Items are written as they are; a null item appears as the text null.
            sb.append("\n- ").append(item);
        }
    }

    private static void appendHtmlListSection(StringBuilder sb, String title, List<String> items) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        // Titles are appended unescaped; only item text goes through escapeHtml.
        sb.append("<br><br><strong>").append(title).append("</strong><br><ul>");
        for (String item : items) {
            sb.append("<li>").append(escapeHtml(item)).append("</li>");
        }
        sb.append("</ul>");
    }

    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        // Ampersands are replaced first so the entities added by the later replacements are not
        // escaped again: "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String stripMarkdownFences(String text) {
        String trimmed = text.trim();
        // For "```json", a newline, "{...}", a newline and "```", the first line with the fence
        // and language tag is dropped, then the closing fence, leaving "{...}" after the final
        // trim; text without a newline keeps its first line.
        if (trimmed.startsWith("```")) {
            int firstNewline = trimmed.indexOf('\n');
            if (firstNewline != -1) {
                trimmed = trimmed.substring(firstNewline + 1);
            }
            if (trimmed.endsWith("```")) {
                trimmed = trimmed.substring(0, trimmed.length() - 3);
            }
            return trimmed.trim();
        }
        return trimmed;
    }
}
