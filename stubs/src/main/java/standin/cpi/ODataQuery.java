/*
 * Part of the SAP Cloud Integration tenant stand-in: the OData v2 query options ($filter,
 * $orderby, $top, $skip) and answer shapes its APIs share.
 */
package standin.cpi;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Applies OData v2 query options to entities held as maps (dates as {@link Instant}). The filter
 * knows eq, ne, gt, ge, lt, le, and, or, not, parentheses, 'text' and datetime'...' literals.
 */
final class ODataQuery {

    private ODataQuery() {
    }

    /**
     * The entities the query's $filter selects, ordered by $orderby, then paged by $skip and $top.
     */
    static List<Map<String, Object>> select(List<Map<String, Object>> entities, Map<String, String> query) {
        List<Map<String, Object>> selected = new ArrayList<>(filter(entities, query.get("$filter")));
        String orderBy = query.get("$orderby");
        if (orderBy != null && !orderBy.isBlank()) {
            Comparator<Map<String, Object>> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<Map<String, Object>> next = Comparator.comparing(entity -> entity.get(words[0]), ODataQuery::compare);
                next = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            }
            selected.sort(order);
        }
        int skip = Math.min(selected.size(), Integer.parseInt(query.getOrDefault("$skip", "0")));
        int top = Integer.parseInt(query.getOrDefault("$top", String.valueOf(Integer.MAX_VALUE)));
        return new ArrayList<>(selected.subList(skip, (int) Math.min(selected.size(), (long) skip + top)));
    }

    static List<Map<String, Object>> filter(List<Map<String, Object>> entities, String filter) {
        if (filter == null || filter.isBlank()) {
            return entities;
        }
        Predicate<Map<String, Object>> predicate = new Parser(filter).parse();
        return entities.stream().filter(predicate).toList();
    }

    /**
     * The OData v2 answer of a list: {"d": {"results": [...]}}.
     */
    static Map<String, Object> results(List<Map<String, Object>> entities) {
        return Map.of("d", Map.of("results", entities.stream().map(ODataQuery::entity).toList()));
    }

    /**
     * The OData v2 answer of one entity: {"d": {...}}, dates as /Date(millis)/.
     */
    static Map<String, Object> single(Map<String, Object> entity) {
        return Map.of("d", entity(entity));
    }

    static Map<String, Object> entity(Map<String, Object> entity) {
        Map<String, Object> shown = new LinkedHashMap<>();
        entity.forEach((name, value) -> shown.put(name, value instanceof Instant instant ? "/Date(" + instant.toEpochMilli() + ")/" : value));
        return shown;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object left, Object right) {
        if (left == null || right == null) {
            return left == right ? 0 : left == null ? -1 : 1;
        }
        if (left instanceof Number l && right instanceof Number r) {
            return Double.compare(l.doubleValue(), r.doubleValue());
        }
        if (left.getClass() == right.getClass() && left instanceof Comparable comparable) {
            return comparable.compareTo(right);
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    /**
     * Recursive descent over the tokens of a $filter expression.
     */
    private static final class Parser {

        private final List<String> tokens = new ArrayList<>();
        private int next;

        Parser(String text) {
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '(' || c == ')' || c == ',') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else {
                    int start = i;
                    while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && "(),".indexOf(text.charAt(i)) < 0) {
                        if (text.charAt(i) == '\'') {
                            i = text.indexOf('\'', i + 1);
                            while (i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                                i = text.indexOf('\'', i + 2);
                            }
                            if (i < 0) {
                                throw new IllegalArgumentException("Unterminated literal in $filter " + text);
                            }
                        }
                        i++;
                    }
                    tokens.add(text.substring(start, i));
                }
            }
        }

        Predicate<Map<String, Object>> parse() {
            Predicate<Map<String, Object>> predicate = or();
            if (next < tokens.size()) {
                throw new IllegalArgumentException("Unexpected " + tokens.get(next) + " in $filter");
            }
            return predicate;
        }

        private Predicate<Map<String, Object>> or() {
            Predicate<Map<String, Object>> predicate = and();
            while (accept("or")) {
                predicate = predicate.or(and());
            }
            return predicate;
        }

        private Predicate<Map<String, Object>> and() {
            Predicate<Map<String, Object>> predicate = unary();
            while (accept("and")) {
                predicate = predicate.and(unary());
            }
            return predicate;
        }

        private Predicate<Map<String, Object>> unary() {
            if (accept("not")) {
                return unary().negate();
            }
            if (accept("(")) {
                Predicate<Map<String, Object>> inner = or();
                expect(")");
                return inner;
            }
            // Each comparison is read here as exactly a field, an operator and a literal, so
            // $filter function calls that OData v2 defines, such as substringof, startswith or
            // endswith, and arithmetic operators such as add or sub, are not understood. OData v2
            // accepts them.
            String field = take();
            String operator = take().toLowerCase();
            Object literal = literal(take());
            return entity -> {
                Object value = entity.get(field);
                int compared = compare(value instanceof Instant || !(literal instanceof Instant) ? value : null, literal);
                return switch (operator) {
                    case "eq" -> value != null && compared == 0 || value == null && literal == null;
                    case "ne" -> !(value != null && compared == 0 || value == null && literal == null);
                    case "gt" -> value != null && compared > 0;
                    case "ge" -> value != null && compared >= 0;
                    case "lt" -> value != null && compared < 0;
                    case "le" -> value != null && compared <= 0;
                    default -> throw new IllegalArgumentException("Unknown operator " + operator + " in $filter");
                };
            };
        }

        private static Object literal(String token) {
            if (token.startsWith("datetime'")) {
                String text = token.substring("datetime'".length(), token.length() - 1);
                return text.endsWith("Z") ? Instant.parse(text) : LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
            }
            if (token.startsWith("'")) {
                return token.substring(1, token.length() - 1).replace("''", "'");
            }
            if ("null".equals(token)) {
                return null;
            }
            if ("true".equals(token) || "false".equals(token)) {
                return Boolean.valueOf(token);
            }
            // Only datetime, quoted text, null, true, false and plain decimal numbers get a type
            // here. OData v2 typed literals such as guid'...', datetimeoffset'...' or numbers with
            // an L, M or d suffix fall through and stay the raw token text, quotes included. They
            // then compare as strings, whereas OData v2 gives them their own types.
            return token.matches("-?\\d+(\\.\\d+)?") ? (Number) Double.valueOf(token) : token;
        }

        private boolean accept(String token) {
            if (next < tokens.size() && tokens.get(next).equalsIgnoreCase(token)) {
                next++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw new IllegalArgumentException("Expected " + token + " in $filter");
            }
        }

        private String take() {
            if (next >= tokens.size()) {
                throw new IllegalArgumentException("Incomplete $filter");
            }
            return tokens.get(next++);
        }
    }
}
