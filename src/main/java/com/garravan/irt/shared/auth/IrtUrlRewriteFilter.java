package com.garravan.irt.shared.auth;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.NonNull;
import org.springframework.core.io.Resource;
import org.springframework.web.filter.OncePerRequestFilter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Rewrites request paths by the rules of an urlrewrite.xml file:
 * {@code <urlrewrite><rule><from>regex</from><to type="redirect|permanent-redirect|forward">target</to></rule></urlrewrite>}.
 * The first rule whose pattern matches the path (without the context path) applies; $1, $2 ... in
 * the target are the pattern's groups, and the query string is kept.
 */
@Slf4j
public class IrtUrlRewriteFilter extends OncePerRequestFilter {

    private final List<Rule> rules;

    public IrtUrlRewriteFilter(Resource configResource) {
        this.rules = readRules(configResource);
    }

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request,
                                    @NonNull HttpServletResponse response,
                                    @NonNull FilterChain filterChain) throws ServletException, IOException {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        for (Rule rule : rules) {
            Matcher matcher = rule.from().matcher(path);
            if (matcher.matches()) {
                String target = matcher.replaceFirst(rule.to());
                if (request.getQueryString() != null) {
                    target = target + (target.contains("?") ? "&" : "?") + request.getQueryString();
                }
                switch (rule.type()) {
                    case "redirect" -> response.sendRedirect(request.getContextPath() + target);
                    case "permanent-redirect" -> {
                        response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
                        response.setHeader("Location", request.getContextPath() + target);
                    }
                    default -> request.getRequestDispatcher(target).forward(request, response);
                }
                return;
            }
        }
        filterChain.doFilter(request, response);
    }

    /**
     * A missing or unreadable file gives no rules, so every request passes unchanged.
     */
    private static List<Rule> readRules(Resource configResource) {
        List<Rule> rules = new ArrayList<>();
        if (configResource == null || !configResource.exists()) {
            log.info("no url rewrite rules found, requests pass unchanged");
            return rules;
        }
        try (InputStream input = configResource.getInputStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(input);
            NodeList ruleNodes = document.getElementsByTagName("rule");
            for (int i = 0; i < ruleNodes.getLength(); i++) {
                Element ruleElement = (Element) ruleNodes.item(i);
                Element from = (Element) ruleElement.getElementsByTagName("from").item(0);
                Element to = (Element) ruleElement.getElementsByTagName("to").item(0);
                if (from == null || to == null) {
                    continue;
                }
                String type = to.getAttribute("type").isEmpty() ? "forward" : to.getAttribute("type");
                rules.add(new Rule(Pattern.compile(from.getTextContent().trim()), to.getTextContent().trim(), type));
            }
        } catch (Exception e) {
            log.error("cannot read url rewrite rules from {}: {}", configResource, e.getMessage());
        }
        return rules;
    }

    private record Rule(Pattern from, String to, String type) {
    }
}
