/*
 * Fetches message statistics from an HTTP servlet at a fixed path on the host given by
 * ConnectionProperties, using basic authentication, and turns the XML replies into DTOs. Three
 * public methods each build a map of query parameters and share sendRequest, which creates a new
 * HttpClient from the injected factory and TLS strategy for every request, returns the body on
 * status 200 and throws ProApiException otherwise. The static parse methods read the XML into
 * untyped maps with a shared XmlMapper and walk them by element name. Because a repeated element
 * arrives as a List but a single one as a String or Map, asList normalises single elements into
 * lists. Any parsing error is wrapped in ProApiException.
 */
package com.garravan.irt.pro.messagestatistics;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.common.utils.HttpClientUtils;
import com.garravan.irt.pro.exception.ProApiException;
import com.garravan.irt.pro.messagestatistics.dto.MessageStatisticsQueryResults;
import com.garravan.irt.pro.messagestatistics.dto.ResultData;
import com.garravan.irt.pro.messagestatistics.dto.ResultMetadata;
import com.garravan.irt.pro.messagestatistics.dto.TimeIntervalData;

import jakarta.xml.bind.DatatypeConverter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.net.URIBuilder;
import org.springframework.beans.factory.annotation.Qualifier;

import tools.jackson.dataformat.xml.XmlMapper;

/**
 * Client for access to the message statistics overview servlet
 */
@Slf4j
public class MessageStatisticsQueryClient {


    private final HttpClientsFactory httpClientsFactory;
    private static final String MESSAGE_STATISTICS_OVERVIEW_PATH = "/mdt/messageoverviewqueryservlet";
    /**
     * Shared by every instance and thread; it is used only for reading, through readValue.
     */
    private static final XmlMapper xmlMapper = new XmlMapper();
    private final TlsSocketStrategy tlsSocketStrategy;

    /**
     * The Qualifier selects the named factory bean that is meant for on-premise integration
     * connections.
     */
    public MessageStatisticsQueryClient(
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactory,
        TlsSocketStrategy tlsSocketStrategy
    ) {
        this.httpClientsFactory = httpClientsFactory;
        this.tlsSocketStrategy = tlsSocketStrategy;
    }

    public MessageStatisticsQueryResults getMessageStatisticsQueryResults(
        ConnectionProperties properties,
        String component,
        String view,
        String begin,
        String end,
        String detailedStatus
    ) throws IOException, URISyntaxException {
        log.debug(
            "#getMessageStatisticsQueryResults: component={}, view={}, begin={}, end={}, detailedStatus={}, properties={}",
            component,
            view,
            begin,
            end,
            detailedStatus,
            properties
        );

        // A HashMap is used, so the order of the query parameters in the URL is not fixed; all
        // five parameters are always added.
        Map<String, String> params = new HashMap<>();
        params.put("component", component);
        params.put("view", view);
        params.put("begin", begin);
        params.put("end", end);
        params.put("detailedStatus", detailedStatus);

        String responseString = sendRequest(properties, params);

        return parseResultsFromResponse(responseString);
    }

    public String getPiComponent(ConnectionProperties properties) throws IOException, URISyntaxException {
        log.debug("#getPiComponent: properties={}", properties);

        // An empty parameter map sends the bare servlet request, whose reply lists the available
        // components.
        String responseString = sendRequest(properties, new HashMap<>());

        return parsePiComponentFromResponse(responseString);
    }

    public TimeIntervalData getMonthlyTimeIntervals(
        ConnectionProperties properties,
        String component,
        String view
    ) throws IOException, URISyntaxException {
        log.debug(
            "#getMonthlyTimeIntervals: component={}, view={}, properties={}",
            component,
            view,
            properties
        );

        // Only component and view are sent; begin, end and detailedStatus are left out for the
        // interval query.
        Map<String, String> params = new HashMap<>();
        params.put("component", component);
        params.put("view", view);

        String responseString = sendRequest(properties, params);

        return parseMonthlyIntervalsFromResponse(responseString);
    }

    private String sendRequest(
        ConnectionProperties properties,
        Map<String, String> params
    ) throws IOException, URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder();
        // The scheme is lower-cased and the port is parsed from a string; a non-numeric port
        // throws NumberFormatException, which is not wrapped in ProApiException.
        uriBuilder.setScheme(properties.getProtocol().toLowerCase());
        uriBuilder.setHost(properties.getHost());
        uriBuilder.setPort(Integer.parseInt(properties.getPort()));
        uriBuilder.setPath(MESSAGE_STATISTICS_OVERVIEW_PATH);

        params.forEach(uriBuilder::addParameter);

        // A new client is created for each request and is closed in the finally block below, so no
        // connection is reused between calls.
        HttpClient httpClient = httpClientsFactory.createHttpClient(this.tlsSocketStrategy);

        try {
            URI uri = uriBuilder.build();
            HttpGet httpGet = new HttpGet(uri.toString());
            addAuthHeader(properties, httpGet);

            // The body is read before the status is checked, so that an error response's text can
            // be included in the exception message.
            return httpClient.execute(httpGet, response -> {
                String stringContent = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);

                // Only exactly 200 counts as success; any other code, including other 2xx codes,
                // raises ProApiException with the query string and the body.
                if (response.getCode() != HttpStatus.SC_OK) {
                    throw new ProApiException(
                        String.format(
                            "Couldn't read by %s. Code: %d, Response: %s",
                            uri.getQuery(),
                            response.getCode(),
                            stringContent
                        )
                    );
                }

                return stringContent;
            });
        } finally {
            // Closes the client on both success and failure.
            HttpClientUtils.closeQuietly(httpClient);
        }
    }

    /**
     * Returns the first Component value that starts with "af", or null when XIComponents or
     * Component is missing or nothing matches. For example, for components ["x1", "af.a"] it
     * returns "af.a". findAny does not guarantee which match is returned when several match.
     */
    protected static String parsePiComponentFromResponse(String content) {
        try {
            Map responseMap = xmlMapper.readValue(content, Map.class);

            Map xiComponentsMap = (Map) responseMap.get("XIComponents");
            if (xiComponentsMap == null) return null;
            Object componentsObj = xiComponentsMap.get("Component");
            if (componentsObj == null) return null;

            // if only one object is matched, componentsObj is a String not Collection<String>
            if (componentsObj instanceof String component) {
                // correct component always starts with af.*
                return component.startsWith("af")
                    ? component
                    : null;
            }

            // The cast is unchecked; if the elements are not strings, the failure surfaces in the
            // stream and is wrapped by the catch below.
            List<String> components = (List<String>) componentsObj;
            return components
                .stream()
                .filter(candidate -> candidate.startsWith("af"))
                .findAny()
                .orElse(null);
        } catch (Exception ex) {
            // Every parsing or cast failure ends up as ProApiException, including one from
            // malformed XML.
            throw new ProApiException("Couldn't parse PI component from response: " + ex.getMessage(), ex);
        }
    }

    /**
     * Collects the Interval maps of every Period whose Type is MONTHLY, in document order, into
     * one list; without a Periods element the result holds an empty list.
     */
    protected static TimeIntervalData parseMonthlyIntervalsFromResponse(String responseString) {
        try {
            Map responseMap = xmlMapper.readValue(responseString, Map.class);

            List<Map<String, String>> intervals = new ArrayList<>();

            Map<String, Object> periodsMap = (Map<String, Object>) responseMap.get("Periods");
            if (periodsMap != null) {
                // asList turns a lone Period map into a one-element list and returns null when
                // there is no Period, in which case the loop is skipped.
                List<Map<String, Object>> periods = asList(periodsMap.get("Period"));
                if (periods != null) {
                    for (Map<String, Object> periodMap : periods) {
                        // A Period without a Type makes get return null, and the equals call then
                        // throws; the catch turns this into ProApiException.
                        if (periodMap.get("Type").equals("MONTHLY")) {
                            List<Map<String, String>> monthlyIntervals = asList(periodMap.get("Interval"));
                            // A single Interval element comes back as a Map rather than a List,
                            // and is wrapped in one.
                            intervals.addAll(monthlyIntervals);
                        }
                    }
                }
            }

            TimeIntervalData timeIntervalData = new TimeIntervalData();
            timeIntervalData.setIntervals(intervals);

            return timeIntervalData;
        } catch (Exception ex) {
            throw new ProApiException("Couldn't parse monthly intervals from response: " + ex.getMessage(), ex);
        }
    }

    protected static MessageStatisticsQueryResults parseResultsFromResponse(String content) {
        try {
            // A missing Result or Data element is not an error; the matching part of the result is
            // simply left empty.
            Map responseMap = xmlMapper.readValue(content, Map.class);

            Map<String, String> resultsMap = (Map<String, String>) responseMap.get("Result");

            // Created even when Result is absent, so callers always get a ResultMetadata object,
            // with its fields unset in that case.
            ResultMetadata resultMetadata = new ResultMetadata();
            if (resultsMap != null) {
                resultMetadata.setCode(resultsMap.get("Code"));
                resultMetadata.setDetails(resultsMap.get("Details"));
                resultMetadata.setText(resultsMap.get("Text"));
            }

            ResultData resultData = parseResultData(responseMap);

            MessageStatisticsQueryResults messageStatisticsQueryResults = new MessageStatisticsQueryResults();
            messageStatisticsQueryResults.setResultMetadata(resultMetadata);
            messageStatisticsQueryResults.setResultData(resultData);

            return messageStatisticsQueryResults;
        } catch (Exception ex) {
            throw new ProApiException("Couldn't parse result from response: " + ex.getMessage(), ex);
        }
    }

    /**
     * Columns and rows are parsed independently; without a Data element an empty ResultData is
     * returned.
     */
    private static ResultData parseResultData(Map responseMap) {
        ResultData resultData = new ResultData();

        Map<String, Map<String, List>> dataMap = (Map<String, Map<String, List>>) responseMap.get("Data");
        if (dataMap != null) {
            parseColumns(resultData, dataMap);
            parseDataRows(resultData, dataMap);
        }

        return resultData;
    }

    private static void parseColumns(ResultData resultData, Map<String, Map<String, List>> dataMap) {
        Map<String, List> columnNamesMap = dataMap.get("ColumnNames");
        if (columnNamesMap == null) return;
        // A single Column element is not a List, so it is wrapped in one.
        List<String> columnNames = asList(((Map) columnNamesMap).get("Column"));
        resultData.setColumnNames(columnNames);
    }

    /**
     * Returns null for null, returns an existing List as is, and wraps anything else in an
     * immutable one-element List.of; for example "A" becomes ["A"].
     */
    private static <T> List<T> asList(Object elem) {
        if (elem == null || elem instanceof List) {
            return (List<T>) elem;
        }
        return List.of((T) elem);
    }

    private static void parseDataRows(ResultData resultData, Map<String, Map<String, List>> dataMap) {
        // Either a missing DataRows or a missing Row element leaves the row values unset.
        Map<String, List> dataRows = dataMap.get("DataRows");
        if (dataRows == null) return;
        Object rowElem = dataRows.get("Row");
        if (rowElem == null) return;

        List<List<String>> rowValues = new ArrayList<>();

        // Several Row elements arrive as a List of maps, while a single one arrives as a Map; each
        // row's Entry values go through asList, so a one-entry row becomes a one-element list and
        // a row without Entry adds null.
        if (rowElem instanceof List) {
            List<Map<String, List>> rows = (List<Map<String, List>>) rowElem;

            for (Map<String, List> row : rows) {
                List<String> values = asList(((Map) row).get("Entry"));
                rowValues.add(values);
            }
        } else if (rowElem instanceof Map) {
            Map<String, List> row = (Map<String, List>) rowElem;
            List<String> values = asList(((Map) row).get("Entry"));
            rowValues.add(values);
        }

        // Set even when Row is neither a List nor a Map, in which case the row list is empty.
        resultData.setRowValues(rowValues);
    }

    /**
     * Builds a Basic Authorization header from "username:password" encoded as Base64, for example
     * "u:p" becomes "Basic dTpw". getBytes uses the platform default charset.
     */
    private void addAuthHeader(ConnectionProperties properties, HttpRequest httpRequest) {
        String userToken = properties.getUsername() + ":" + properties.getPassword();
        httpRequest.addHeader("Authorization", "Basic " + DatatypeConverter.printBase64Binary(userToken.getBytes()));
    }
}
