package com.garravan.irt.service.supporttool;

import com.garravan.irt.common.model.supporttool.Rule;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Evaluates alert rules against the XML rendering of an alert: the rule's XPath condition decides
 * whether the rule matches, and the ${xpath} placeholders of its subject and message templates are
 * replaced with the values they select.
 */
@Slf4j
public final class RuleEvaluator {

    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^}]+)}");

    private RuleEvaluator() {
    }

    /**
     * The first enabled rule whose XPath condition holds for the alert XML; a rule without
     * condition matches every alert. Null when no rule matches.
     */
    public static Rule findMatchingRuleForSortedRules(List<Rule> rules, String alertXml) {
        if (rules == null || rules.isEmpty()) {
            return null;
        }
        Document document = parse(alertXml);
        for (Rule rule : rules) {
            if (!rule.isEnabled()) {
                continue;
            }
            if (StringUtils.isBlank(rule.getXpath())) {
                return rule;
            }
            try {
                Boolean matches = (Boolean) createXPath(rule.getNamespace()).evaluate(rule.getXpath(), document, XPathConstants.BOOLEAN);
                if (Boolean.TRUE.equals(matches)) {
                    return rule;
                }
            } catch (Exception ex) {
                log.warn("Couldn't evaluate condition '{}' of rule {}: {}", rule.getXpath(), rule.getId(), ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Resolves the subject and message templates of the rule against the alert XML. Besides XPath
     * placeholders, ${serverUrl} and ${agentId} are replaced with the given values.
     */
    public static ConversionResult buildSubjectAndMessage(Rule rule, String alertXml, String serverUrl, String agentId) {
        Document document = parse(alertXml);
        XPath xPath = createXPath(rule.getNamespace());
        Map<String, String> predefinedValues = new HashMap<>();
        predefinedValues.put("serverUrl", StringUtils.defaultString(serverUrl));
        predefinedValues.put("agentId", StringUtils.defaultString(agentId));
        return new ConversionResult(
            resolveTemplate(rule.getSubject(), document, xPath, predefinedValues),
            resolveTemplate(rule.getMessage(), document, xPath, predefinedValues)
        );
    }

    private static String resolveTemplate(String template, Document document, XPath xPath, Map<String, String> predefinedValues) {
        if (template == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(template);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String expression = matcher.group(1).trim();
            String value;
            if (predefinedValues.containsKey(expression)) {
                value = predefinedValues.get(expression);
            } else {
                try {
                    value = xPath.evaluate(expression, document);
                } catch (Exception ex) {
                    log.debug("Couldn't evaluate placeholder '{}': {}", expression, ex.getMessage());
                    value = "";
                }
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static Document parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception ex) {
            throw new IllegalArgumentException("Couldn't parse alert XML: " + ex.getMessage(), ex);
        }
    }

    /**
     * The namespace setting of a rule lists prefix=uri pairs, separated by new lines, commas or
     * semicolons.
     */
    private static XPath createXPath(String namespaces) {
        XPath xPath = XPathFactory.newInstance().newXPath();
        if (StringUtils.isNotBlank(namespaces)) {
            Map<String, String> prefixToUri = new HashMap<>();
            for (String declaration : namespaces.split("[\\r\\n,;]+")) {
                String[] parts = declaration.trim().replaceFirst("^xmlns:", "").split("=", 2);
                if (parts.length == 2) {
                    prefixToUri.put(parts[0].trim(), StringUtils.strip(parts[1].trim(), "\"'"));
                }
            }
            xPath.setNamespaceContext(new NamespaceContext() {
                @Override
                public String getNamespaceURI(String prefix) {
                    return prefixToUri.getOrDefault(prefix, XMLConstants.NULL_NS_URI);
                }

                @Override
                public String getPrefix(String namespaceURI) {
                    return prefixToUri.entrySet().stream().filter(e -> e.getValue().equals(namespaceURI)).map(Map.Entry::getKey).findFirst().orElse(null);
                }

                @Override
                public Iterator<String> getPrefixes(String namespaceURI) {
                    return prefixToUri.entrySet().stream().filter(e -> e.getValue().equals(namespaceURI)).map(Map.Entry::getKey).iterator();
                }
            });
        }
        return xPath;
    }

    /**
     * Subject and message of a notification, with their placeholders resolved.
     */
    @Getter
    @AllArgsConstructor
    public static class ConversionResult {

        private final String subject;
        private final String message;
    }
}
