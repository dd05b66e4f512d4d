/*
 * Apache Camel routes that carry a batch of test run ids through several steps: optional per-agent
 * receiver substitution for mock-data runs, per-agent message selection and send-data preparation,
 * and one queued send per message. A polling request is registered before selection, linked to the
 * group data on CPI or PRO agents, and later started or deleted. Each message is counted under a
 * key before it goes onto a Hazelcast-backed SEDA queue, and counted back down in the consumer's
 * finally block, so the shared counter tracks messages that are queued or in flight. Every send
 * attempt, whether it succeeds, fails or finds no data, ends on the processing queue that decides
 * rollback and polling.
 */
package com.garravan.irt.testing.testmessagesending.application;

import com.garravan.irt.framework.util.KeyHitCounter;
import com.garravan.irt.testing.testmessagesending.application.cpi.exception.IFlowIsNotDeployedException;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import java.util.concurrent.TimeUnit;

import static com.garravan.irt.common.jobs.Constants.CoreRoutes.SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE;

/**
 * A Spring component, so the route definitions in configure are picked up by the Camel context
 * when the application starts.
 */
@Slf4j
@Component
public class TestMessageSenderRoute extends RouteBuilder {

    /**
     * Header holding the key built by buildTestMessageSendingProcessingKey; the same header value
     * is read for both the increment and the decrement, so it must survive the Hazelcast queue
     * transfer.
     */
    public static final String TEST_MESSAGE_SENDING_PROCESSING_KEY_HEADER = "testMessageSendingProcessingKey";
    private static final String ERROR_MESSAGE_HEADER = "errorMessage";
    /**
     * Simple expression that resolves to the error text stored in the errorMessage header, used by
     * the error log statements.
     */
    private static final String ERROR_MESSAGE_HEADER_VALUE = "${header." + ERROR_MESSAGE_HEADER + "}";
    private static final String BODY_VALUE_VALUE = "${body.value}";
    private static final String BODY_VALUE = "${body}";
    /**
     * Shared post-send queue; the Throwable handler in the internal send route writes the same
     * endpoint as a literal string.
     */
    private static final String ROUTE_PROCESSING_SENT_MESSAGE = "seda:processingSentMessage";

    /**
     * Concurrent consumers on the send queue, defaulting to 5 when the property is absent.
     */
    private final int messageSendingConcurrentConsumersLimit;
    /**
     * Defaults to true; when false, the processing route never takes the branch that starts
     * automatic polling.
     */
    private final boolean startPollingMessagesAutomatically;

    /**
     * Keyed counter shared with other beans through its qualifier; incremented once per queued
     * message and decremented in the consumer's finally block.
     */
    private final KeyHitCounter testMessageSendingCounter;

    public TestMessageSenderRoute(
        @Value("${irt.testing.message-sending-concurrent-consumers-limit:5}") int messageSendingConcurrentConsumersLimit,
        @Value("${irt.testing.cpi.start-polling-messages-automatically:true}") boolean startPollingMessagesAutomatically,
        @Qualifier("testMessageSendingCounter") KeyHitCounter testMessageSendingCounter
    ) {
        this.messageSendingConcurrentConsumersLimit = messageSendingConcurrentConsumersLimit;
        this.startPollingMessagesAutomatically = startPollingMessagesAutomatically;
        this.testMessageSendingCounter = testMessageSendingCounter;
    }

    @Override
    public void configure() throws Exception {

        // When splitTestRunIds reports agents whose runs use mock data, each map entry is split so
        // substitution runs once per agent with agentId in a header. Because the split has no
        // aggregation strategy, the exchange leaving it keeps the splitTestRunIds result as its
        // body, which the selection route then needs.
        from("direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary")
            .routeId("testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessaryRoute")
            .bean("testMessageSenderService", "splitTestRunIds")
            .choice()
            .when(simple("${body.agentIdToTestRunsRelatedToBeWithMockDataTesting.size()} > 0"))
            .split(simple("${body.agentIdToTestRunsRelatedToBeWithMockDataTesting.entrySet}"))
            .setHeader("agentId", simple("${body.key}"))
            .setBody(simple("${body.value}"))
            .bean("beScenarioManagementService", "substituteBeReceiverChannelsIfNecessary")

            .end()
            .endChoice()
            .end()
            .to("direct:testing/selectRegressionTestMessageForTestRuns");

        // The split result is parked in a header because registering the polling request replaces
        // the body with the request id; it is restored right after. The inner try covers one
        // agent: a failure records the error, drops that agent's test run ids from the polling
        // request, and lets the split continue with the next agent. The outer try lets the finally
        // block run once, after all agents, and delete the request when the service's deletion
        // check returns true.
        from("direct:testing/selectRegressionTestMessageForTestRuns")
            .routeId("testing/selectRegressionTestMessageForTestRuns")
            .log(LoggingLevel.INFO, log, "direct:testing/selectRegressionTestMessageForTestRuns: ${body}")
            .setHeader("splitTestRunIdsResult", body())
            .bean("cpiIFlowAutomaticPollingService", "registerNewAutomaticMessagePollingRequest")
            .setHeader("automaticMessagePollingRequestId", body())
            .setBody(simple("${header.splitTestRunIdsResult}"))
            .doTry()
                .split(simple("${body.agentIdToTestRunIds.entrySet}"))
                .doTry()
                    .setHeader("agentId", simple("${body.key}"))
                    .setHeader("testRunIds", simple("${body.value}"))
                    .setBody(simple("${body.value}"))
                    .choice()
                        .when(simple("${header.resendingMessages}"))
                        .bean("testRunService", "getTestMessageGroupDataListForResendMessages")
                    .endChoice()
                    .otherwise()
                        .bean("testRunMapper", "selectMessagesForRegressionTestRunning")
                    .endChoice()
                    .end()
                    .setHeader("testMessageGroupDataList", simple("${body}"))
                    .setBody(simple("${header.agentId}"))
                    .bean("agentMapper", "getById")
                    .setHeader("organizationId", simple("${body.organizationId}"))
                    .choice()
                        .when(simple("${body.platform} == 'CPI' || ${body.platform} == 'PRO'"))
                        .bean("cpiIFlowAutomaticPollingService", "updateAutomaticMessagePollingRequestAndSetRequestIdToTestMessageGroupData")
                    .endChoice()
                    .end()
                    .to("direct:testing/prepareSendMessageDataList")
                .endDoTry()
                .doCatch(Throwable.class)
                        .setHeader(ERROR_MESSAGE_HEADER, simple("Select and prepare send message data for test run ids ${header.testRunIds} failed." +
                            " Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                        .log(LoggingLevel.ERROR, log, ERROR_MESSAGE_HEADER_VALUE)
                        .bean("testRunService", "handleErrorDuringTestRunning")
                        .bean("cpiIFlowAutomaticPollingService", "deleteFailedTestRunIdsFromAutomaticMessagesPollingRequest")
                .endDoTry()
                .end()
            .endDoTry()
            .doFinally()
                .choice()
                    .when(method("cpiIFlowAutomaticPollingService", "checkAutomaticMessagePollingRequestDeletionConditions"))
                    .bean("cpiIFlowAutomaticPollingService", "deleteAutomaticMessagePollingRequest")
                .endChoice()
                .end()
            .end();

        // A flag in the body's deserialized additional data selects partial running. On that path
        // the messages are first stored in a queue and then only the needed part is taken.
        // Otherwise the helper builds the full send list.
        from("direct:testing/prepareSendMessageDataList")
            .routeId("testing/prepareSendMessageDataList")
            .choice()
            .when(simple("${body.deserializedAdditionalData.isUsePartialTestCaseRunning()}"))
            .bean("partialTestCaseRunningService", "storeMessagesIntoQueue")
            .bean("partialTestCaseRunningService", "getNeededPartOfMessages")
            .endChoice()
            .otherwise()
            .bean("testCaseRunningHelperService", "getSendMessageDataList")
            .endChoice()
            .end()
            .to(SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.sourceChannel);

        // Runs once per send data item. The ids are copied into headers because the internal send
        // route replaces the body while still needing them, and transferExchange carries headers
        // across Hazelcast. The counter is incremented before enqueueing so queued but unconsumed
        // messages are counted.
        from(SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.sourceChannel)
            .routeId(SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.routeId)
            .startupOrder(SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.order)
            .log(LoggingLevel.INFO, log, String.format("%s: ${body}", SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.sourceChannel))
            .split(body())
            .setHeader("testRunId", simple("${body.testRunId}"))
            .setHeader("inboundMessageId", simple("${body.inboundMessageId}"))
            .setHeader("automaticMessagePollingRequestId", simple("${body.automaticMessagePollingRequestId}"))
            .setHeader("disableAutomaticPolling", simple("${body.disableAutomaticPolling}"))
            .setHeader(TEST_MESSAGE_SENDING_PROCESSING_KEY_HEADER).method(this, "buildTestMessageSendingProcessingKey")
            .process(exchange -> testMessageSendingCounter.increment(exchange.getIn().getHeader(TEST_MESSAGE_SENDING_PROCESSING_KEY_HEADER, String.class)))
            .log(LoggingLevel.DEBUG, log, "Adding ${header.%s} to the queue for message sending".formatted(TEST_MESSAGE_SENDING_PROCESSING_KEY_HEADER))
            .to("hazelcast-seda:testing/sendRegressionTestMessage?transferExchange=true")
            .end();

        // The finally block decrements with the same header key, so the counter is balanced even
        // when the internal route throws.
        fromF("hazelcast-seda:testing/sendRegressionTestMessage?concurrentConsumers=%d&transferExchange=true", messageSendingConcurrentConsumersLimit)
            .routeId("testing/sendRegressionTestMessageRoute")
            .doTry()
                .to("direct:testing/sendRegressionTestMessageInternal")
            .endDoTry()
            .doFinally()
            .log(LoggingLevel.DEBUG, log, "Completed message sending processing for ${header.%s}".formatted(TEST_MESSAGE_SENDING_PROCESSING_KEY_HEADER))
            .process(exchange -> testMessageSendingCounter.decrement(exchange.getIn().getHeader(TEST_MESSAGE_SENDING_PROCESSING_KEY_HEADER, String.class)))
            .end();

        // Route-scoped handlers. When the iFlow is not deployed, delivery is retried up to 47
        // times, 5 seconds apart (about 235 seconds), before the error is recorded. Any other
        // Throwable is recorded at once. Both handlers finish the sending and forward to the
        // processing queue, so a failed message still reaches rollback and polling decisions. On
        // the normal path, the test run and the inbound message are loaded into headers. A missing
        // test run is checked first; either gap only logs, skipping sendMessage and
        // finishMessageSending but still reaching the processing queue.
        from("direct:testing/sendRegressionTestMessageInternal")
            .routeId("testing/sendRegressionTestMessageInternalRoute")
            .log(LoggingLevel.INFO, log, "Processing test message sending for: ${body}")
            .onException(IFlowIsNotDeployedException.class)
            .log(LoggingLevel.INFO, log, "OnExceptionMethodCalled")
            .redeliveryDelay(TimeUnit.SECONDS.toMillis(5))
            .maximumRedeliveries(47)
            .setHeader(ERROR_MESSAGE_HEADER, simple("Error occurred while sending message ${header.inboundMessageId} for test run ${header.testRunId}: ${exception.message}"))
            .log(LoggingLevel.ERROR, log, ERROR_MESSAGE_HEADER_VALUE)
            .bean("testMessageSenderService", "handleErrorDuringMessageSending")
            .bean("testMessageSenderService", "finishMessageSending")
            .to(ROUTE_PROCESSING_SENT_MESSAGE)
            .end()
            .onException(Throwable.class)
            .setHeader(ERROR_MESSAGE_HEADER, simple("Error occurred while sending message ${header.inboundMessageId} for test run ${header.testRunId}: ${exception.message}"))
            .log(LoggingLevel.ERROR, log, ERROR_MESSAGE_HEADER_VALUE)
            .bean("testMessageSenderService", "handleErrorDuringMessageSending")
            .bean("testMessageSenderService", "finishMessageSending")
            .to("seda:processingSentMessage")
            .end()
            .log(LoggingLevel.INFO, log, "Sending regression test message for testRun: ${header.testRunId}, inboundMessageId: ${header.inboundMessageId}")
            .setBody(simple("${header.testRunId}"))
            .bean("testRunMapper", "getById")
            .setHeader("testRun", simple("${body}"))
            .setBody(simple("${header.inboundMessageId}"))
            .bean("messageMapper", "selectById")
            .setHeader("inboundMessage", simple("${body}"))
            .choice()
            .when(simple("${header.testRun} == null"))
            .log(LoggingLevel.ERROR, log, "Test run with id ${header.testRunId} was not found")
            .endChoice()
            .when(simple("${header.inboundMessage} == null"))
            .log(LoggingLevel.ERROR, log, "Inbound message with id ${header.inboundMessageId} was not found")
            .endChoice()
            .otherwise()
            .bean("testMessageSenderService", "sendMessage")
            .bean("testMessageSenderService", "finishMessageSending")
            .endChoice()
            .end()
            .to(ROUTE_PROCESSING_SENT_MESSAGE);

        // Rollback runs on its own SEDA queue, so the processing route hands it off in-only and
        // continues without waiting.
        from("seda:testing/rollbackBeReceiverChannelsIfNecessary")
            .routeId("testing/rollbackBeReceiverChannelsIfNecessaryRoute")
            .bean("beScenarioManagementService", "rollbackBeReceiverChannelsIfNecessary");

        // Once the last message of the batch is processed (non-null body), the receivers switched to
        // mock data are put back. Automatic polling starts only when the service returned a non-null body, the
        // configuration flag is true, and the message did not disable polling. The flag is copied
        // into a header because the simple condition compares headers.
        from(ROUTE_PROCESSING_SENT_MESSAGE)
            .routeId("processingSentMessageRoute")
            .bean("cpiIFlowAutomaticPollingService", "processingSentMessage")
            .filter(simple("${body} != null"))
            .to(ExchangePattern.InOnly, "seda:testing/rollbackBeReceiverChannelsIfNecessary")
            .end()
            .setHeader("startPollingMessagesAutomatically", simple(String.valueOf(startPollingMessagesAutomatically)))
            .choice()
            .when(simple("${body} != null && ${header.startPollingMessagesAutomatically} == true && ${header.disableAutomaticPolling} == false"))
            .to("seda:startAutomaticMessagesPolling")
            .bean("cpiIFlowAutomaticPollingService", "deleteAutomaticMessagePollingRequest")
            .endChoice()
            .when(simple("${body} != null"))
            .bean("cpiIFlowAutomaticPollingService", "deleteAutomaticMessagePollingRequest")
            .endChoice()
            .end();

    }

    /**
     * Called through method(this, ...) while splitting, after the ids were copied into headers;
     * organizationId comes from the header set during selection. For inboundMessageId 42,
     * testRunId 7 and organizationId 3 the key is "42|7|3"; an absent header appears as "null" in
     * its slot.
     */
    String buildTestMessageSendingProcessingKey(Exchange exchange) {
        return "%s|%s|%s".formatted(
            exchange.getIn().getHeader("inboundMessageId"),
            exchange.getIn().getHeader("testRunId"),
            exchange.getIn().getHeader("organizationId")
        );
    }
}
