package com.garravan.irt.pro.messagestatistics;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.pro.messagestatistics.dto.MessageStatisticsQueryResults;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * Sends a message statistics query to a local HTTP server and reads its answer.
 */
class MessageStatisticsQueryClientTest {

    private static final String ANSWER = """
        <MessageStatisticsQueryResults>
          <Result><Code>OK</Code><Details>none</Details><Text>done</Text></Result>
          <Data>
            <ColumnNames><Column>Sender</Column><Column>Count</Column></ColumnNames>
            <DataRows>
              <Row><Entry>ERP</Entry><Entry>3</Entry></Row>
              <Row><Entry>CRM</Entry><Entry>5</Entry></Row>
            </DataRows>
          </Data>
        </MessageStatisticsQueryResults>
        """;

    @Test
    void sendsTheServletQueryAndReadsTheTable() throws Exception {
        AtomicReference<String> query = new AtomicReference<>();
        AtomicReference<String> authorization = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mdt/messageoverviewqueryservlet", exchange -> {
            query.set(exchange.getRequestURI().getQuery());
            authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = ANSWER.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            ConnectionProperties properties = ConnectionProperties.builder()
                .protocol("HTTP").host("127.0.0.1").port(String.valueOf(server.getAddress().getPort()))
                .username("u").password("p").build();
            MessageStatisticsQueryClient client = new MessageStatisticsQueryClient(new HttpClientsFactory(), null);

            MessageStatisticsQueryResults results = client.getMessageStatisticsQueryResults(
                properties, "af.pi1.host", "SR_ENTRY_VIEW_XPI", "2024-01-01 00:00:00.0", "2024-02-01 00:00:00.0", null);

            assertThat(query.get()).contains("component=af.pi1.host", "view=SR_ENTRY_VIEW_XPI");
            assertThat(authorization.get()).isEqualTo("Basic dTpw");
            assertThat(results.getResultMetadata().getCode()).isEqualTo("OK");
            assertThat(results.getResultData().getColumnNames()).containsExactly("Sender", "Count");
            assertThat(results.getResultData().getRowValues()).containsExactly(List.of("ERP", "3"), List.of("CRM", "5"));
        } finally {
            server.stop(0);
        }
    }
}
