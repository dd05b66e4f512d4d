/*
 * Checks MessageStatisticsQueryClient against the PI system from RunningProgram.standIns(). First
 * one message is posted to the SOAP adapter so that the statistics have a row to count. The test
 * then calls the client in the required order: the PI component first, then the monthly intervals
 * for that component and view, and finally the query for the last interval, whose results must
 * list the message as one system error.
 */
package com.garravan.irt.pro.messagestatistics;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.RunningProgram;
import com.garravan.irt.pro.messagestatistics.dto.MessageStatisticsQueryResults;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Reads the adapter engine component, the monthly periods and the counts of the message overview
 * servlet of the PI stand-in, after a message was sent to its SOAP adapter.
 */
class MessageStatisticsQueryClientTest {

    /**
     * The same view name feeds both the interval call and the statistics query.
     */
    private static final String VIEW = "SR_ENTRY_VIEW_XPI";

    @Test
    void readsComponentPeriodsAndTheCountsOfSentMessages() throws Exception {
        int port = RunningProgram.standIns().getPi().port();
        // The body is discarded; only the message that the adapter records matters.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
                + "/XISOAPAdapter/MessageServlet?senderService=BS_STATS&interface=SI_Stats_Out&interfaceNamespace=urn:acme:stats"))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("PIUSER:changeit".getBytes(StandardCharsets.UTF_8)))
            .POST(HttpRequest.BodyPublishers.ofString("<stats/>")).build(), HttpResponse.BodyHandlers.discarding());
        ConnectionProperties properties = ConnectionProperties.builder()
            .protocol("HTTP").host("127.0.0.1").port(String.valueOf(port)).username("PIUSER").password("changeit").build();
        // The second constructor argument is null; the calls here need only the HTTP client
        // factory.
        MessageStatisticsQueryClient client = new MessageStatisticsQueryClient(new HttpClientsFactory(), null);

        String component = client.getPiComponent(properties);
        List<Map<String, String>> intervals = client.getMonthlyTimeIntervals(properties, component, VIEW).getIntervals();
        // Takes the last interval, whose Begin and End bound the query that must count the message
        // just sent.
        Map<String, String> thisMonth = intervals.get(intervals.size() - 1);
        MessageStatisticsQueryResults results = client.getMessageStatisticsQueryResults(
            properties, component, VIEW, thisMonth.get("Begin"), thisMonth.get("End"), "true");

        // The component name the client found starts with af.
        assertThat(component).startsWith("af.");
        assertThat(results.getResultMetadata().getCode()).isEqualTo("OK");
        assertThat(results.getResultData().getColumnNames()).startsWith("Sender Party", "Sender Component").contains("Successful", "System Error");
        // No integrated configuration routes BS_STATS, so its message ended in a system error.
        assertThat(results.getResultData().getRowValues())
            .contains(List.of("", "BS_STATS", "", "", "SI_Stats_Out", "urn:acme:stats", "0", "1", "0", "0", "0", "0", "0", "0"));
    }
}
