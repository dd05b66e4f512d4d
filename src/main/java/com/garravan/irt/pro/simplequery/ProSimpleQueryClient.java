package com.garravan.irt.pro.simplequery;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.pro.exception.ProApiException;
import com.garravan.irt.pro.simplequery.dto.SwcMappingObjectDto;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;

/**
 * Client of the Simple Query of the PI/PO Enterprise Services Repository
 * (/rep/support/SimpleQuery), which answers object queries with an HTML table.
 */
@Slf4j
@Component
public class ProSimpleQueryClient {

    private static final String SIMPLE_QUERY_PATH = "/rep/support/SimpleQuery";
    private static final String WORKSPACE_ID_COLUMN = "RA_WORKSPACE_ID";
    private static final String WORKSPACE_NAME_COLUMN = "WS_NAME";
    private static final Pattern ROW_PATTERN = Pattern.compile("<tr[^>]*>(.*?)</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CELL_PATTERN = Pattern.compile("<t[dh][^>]*>(.*?)</t[dh]>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TAG_PATTERN = Pattern.compile("<[^>]+>");
    /**
     * A software component version's name reads "NAME, VERSION of VENDOR".
     */
    private static final Pattern SWCV_NAME_PATTERN = Pattern.compile("^(.*), [^,]* of (.*)$");

    private final HttpClientsFactory httpClientsFactory;

    public ProSimpleQueryClient(@Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory) {
        this.httpClientsFactory = httpClientsFactory;
    }

    /**
     * The software component versions of the repository: the name of each by its id, and for
     * each id (without dashes) the ids of the other versions of the same software component, in
     * the order the repository lists them.
     */
    public SwcMappingObjectDto querySwcMapping(ConnectionProperties connectionProperties) {
        log.debug("#querySwcMapping: host={}", connectionProperties.getHost());
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("qc", "All software components");
        form.add("syncTabL", "true");
        form.add("deletedL", "B");
        form.add("xmlReleaseL", "7.1");
        form.add("types", "workspace");
        form.add("result", WORKSPACE_ID_COLUMN);
        form.add("result", WORKSPACE_NAME_COLUMN);
        form.add("action", "Start query");
        List<Map<String, String>> rows = parseTable(query(connectionProperties, form));

        Map<String, String> swcIdToSwcNameMap = new LinkedHashMap<>();
        Map<String, List<String>> componentToSwcIds = new LinkedHashMap<>();
        for (Map<String, String> row : rows) {
            String swcId = StringUtils.remove(row.get(WORKSPACE_ID_COLUMN), '-');
            String swcName = row.get(WORKSPACE_NAME_COLUMN);
            if (StringUtils.isBlank(swcId)) {
                continue;
            }
            swcIdToSwcNameMap.put(swcId, swcName);
            componentToSwcIds.computeIfAbsent(getComponentKey(swcName), key -> new ArrayList<>()).add(swcId);
        }
        Map<String, LinkedHashSet<String>> swcIdsMapping = new LinkedHashMap<>();
        for (List<String> swcIds : componentToSwcIds.values()) {
            for (String swcId : swcIds) {
                LinkedHashSet<String> otherVersions = new LinkedHashSet<>(swcIds);
                otherVersions.remove(swcId);
                swcIdsMapping.put(swcId, otherVersions);
            }
        }
        return new SwcMappingObjectDto(swcIdToSwcNameMap, swcIdsMapping);
    }

    /**
     * The objects of one type of the repository (the simple query's type name, e.g. "ifmmessif"
     * for service interfaces), not deleted, as rows of the given result columns; the software
     * component version id column is always asked.
     */
    public List<Map<String, String>> queryObjects(ConnectionProperties connectionProperties, String type, List<String> resultColumns) {
        log.debug("#queryObjects: host={}, type={}", connectionProperties.getHost(), type);
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("qc", "All software components");
        form.add("syncTabL", "true");
        form.add("deletedL", "N");
        form.add("xmlReleaseL", "7.1");
        form.add("types", type);
        form.add("result", WORKSPACE_ID_COLUMN);
        resultColumns.forEach(column -> form.add("result", column));
        form.add("action", "Start query");
        return parseTable(query(connectionProperties, form));
    }

    private String query(ConnectionProperties connectionProperties, MultiValueMap<String, String> form) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.setBasicAuth(connectionProperties.getUsername(), StringUtils.defaultString(connectionProperties.getPassword()), StandardCharsets.UTF_8);
        try {
            return httpClientsFactory.createRestTemplate(false)
                .exchange(connectionProperties.getBaseUrl() + SIMPLE_QUERY_PATH, HttpMethod.POST, new HttpEntity<>(form, headers), String.class)
                .getBody();
        } catch (RestClientException ex) {
            throw new ProApiException(String.format("Simple query of %s failed: %s", connectionProperties.getHost(), ex.getMessage()), ex);
        }
    }

    /**
     * The rows of the result table as column name to cell text; the first row holding the
     * workspace id column is the header.
     */
    static List<Map<String, String>> parseTable(String html) {
        List<Map<String, String>> rows = new ArrayList<>();
        List<String> header = null;
        Matcher rowMatcher = ROW_PATTERN.matcher(StringUtils.defaultString(html));
        while (rowMatcher.find()) {
            List<String> cells = new ArrayList<>();
            Matcher cellMatcher = CELL_PATTERN.matcher(rowMatcher.group(1));
            while (cellMatcher.find()) {
                cells.add(StringEscapeUtils.unescapeHtml4(TAG_PATTERN.matcher(cellMatcher.group(1)).replaceAll("")).trim());
            }
            if (header == null) {
                if (cells.contains(WORKSPACE_ID_COLUMN)) {
                    header = cells;
                }
                continue;
            }
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < header.size() && i < cells.size(); i++) {
                row.put(header.get(i), cells.get(i));
            }
            rows.add(row);
        }
        return rows;
    }

    private static String getComponentKey(String swcName) {
        Matcher matcher = SWCV_NAME_PATTERN.matcher(StringUtils.defaultString(swcName));
        return matcher.matches() ? matcher.group(1) + "|" + matcher.group(2) : StringUtils.defaultString(swcName);
    }
}
