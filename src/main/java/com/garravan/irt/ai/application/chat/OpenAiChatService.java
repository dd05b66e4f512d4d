/*
 * Runs one chat turn against the OpenAI Responses API, letting the model call registered tools
 * until it answers with text. chat resolves the caller's authorization profile and chat session,
 * then picks the client for the profile's organization and the tools the profile may use. It then
 * loops: callResponses posts the input chained to the previous response id, and
 * buildFunctionCallOutputs runs any function calls in the output through executeFunctionCall.
 * Those results become the next round's input. When a round yields no function calls, or the round
 * limit is reached, the last response id is stored on the session so the next turn continues the
 * same conversation.
 */
package com.garravan.irt.ai.application.chat;

import com.garravan.irt.ai.domain.chat.ChatRequest;
import com.garravan.irt.ai.domain.chat.ChatResponse;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationService;
import com.garravan.irt.ai.infrastructure.config.AiProperties;
import com.garravan.irt.ai.infrastructure.openai.OpenAIClient;
import com.garravan.irt.ai.infrastructure.openai.OpenAiToolRegistry;
import com.garravan.irt.ai.infrastructure.openai.PropertyBasedOpenAIClientProvider;
import com.garravan.irt.common.model.chat.AiChatSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

@Slf4j
@Service
@RequiredArgsConstructor
public class OpenAiChatService {

    /**
     * A shared type token lets parseFunctionArguments read argument JSON into a Map<String,
     * Object>.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE_REFERENCE = new TypeReference<>() {
    };
    /**
     * This bounds the wait for all parallel tool calls of one round; a lone call runs without any
     * timeout.
     */
    private static final long TOOL_CALL_TIMEOUT_SECONDS = 120;

    private final PropertyBasedOpenAIClientProvider openAIClientProvider;
    private final AiProperties aiProperties;
    private final OpenAiToolRegistry openAiToolRegistry;
    private final AiAuthorizationService aiAuthorizationService;
    private final AiChatSessionStore aiChatSessionStore;
    private final ObjectMapper objectMapper;

    /**
     * Each loop iteration is one API request. The first input is the user's message, and later
     * inputs hold only function call outputs, because previous_response_id carries the earlier
     * context. If the configured round limit is zero or less, the loop never runs and the
     * session's existing id is stored back unchanged.
     */
    public ChatResponse chat(ChatRequest chatRequest) {
        log.debug("#chat: messageLength={}, chatSessionId={}", chatRequest.getMessage().length(), chatRequest.getChatSessionId());
        log.trace("#chat: chatRequest={}", chatRequest);

        AiAuthorizationProfile authorizationProfile = aiAuthorizationService.resolveInternalUserProfile();
        AiChatSession chatSession = aiChatSessionStore.resolveSession(
                chatRequest.getChatSessionId(),
                authorizationProfile
        );

        OpenAIClient openAIClient = openAIClientProvider.getClient(authorizationProfile.getOrganizationId());
        List<Map<String, Object>> tools = openAiToolRegistry.getResponsesApiTools(
                authorizationProfile.getAllowedToolNames()
        );

        ArrayNode input = buildInput(chatRequest);
        // Starting from the session's stored id chains this turn onto the conversation's earlier
        // turns; when it is null, callResponses leaves previous_response_id out.
        String previousResponseId = chatSession.getLastResponseId();

        for (int round = 0; round < aiProperties.getMaxToolCallRounds(); round++) {
            JsonNode response = callResponses(openAIClient, input, tools, previousResponseId);
            // The id is updated every round so the next request continues from this response,
            // including the function calls it asked for.
            previousResponseId = getResponseId(response);

            JsonNode output = response.path("output");
            ArrayNode functionCallOutputs = buildFunctionCallOutputs(
                    output,
                    authorizationProfile
            );

            // An empty result means this round's output had no function_call items, so the output
            // is taken as the final answer.
            if (functionCallOutputs.isEmpty()) {
                aiChatSessionStore.updateLastResponseId(
                        chatSession.getId(),
                        authorizationProfile.getOrganizationId(),
                        authorizationProfile.getUsername(),
                        previousResponseId
                );
                return new ChatResponse(extractTextFromOutput(output), chatSession.getId());
            }

            // Only the function call outputs are sent next; the user's message already reaches the
            // model through the chained response id.
            input = functionCallOutputs;
        }

        // The id is still saved when the rounds run out, so the next turn chains to the latest
        // response. With a limit of 3 and tool calls in every round, three requests are made and
        // the third response's id is stored.
        aiChatSessionStore.updateLastResponseId(
                chatSession.getId(),
                authorizationProfile.getOrganizationId(),
                authorizationProfile.getUsername(),
                previousResponseId
        );
        log.warn("#chat: max tool call rounds ({}) reached", aiProperties.getMaxToolCallRounds());
        return new ChatResponse(
                "I reached the maximum number of tool call rounds. Please try simplifying your request.",
                chatSession.getId()
        );
    }

    /**
     * Wraps the user's text in a single role/content message item, which is the whole input of the
     * first request.
     */
    private ArrayNode buildInput(ChatRequest chatRequest) {
        ArrayNode input = objectMapper.createArrayNode();

        ObjectNode userMessageNode = objectMapper.createObjectNode();
        userMessageNode.put("role", "user");
        userMessageNode.put("content", chatRequest.getMessage());
        input.add(userMessageNode);

        return input;
    }

    private String getResponseId(JsonNode response) {
        JsonNode responseIdNode = response.path("id");
        // A missing or JSON-null id becomes null, which makes callResponses drop
        // previous_response_id from the next request.
        if (responseIdNode.isMissingNode() || responseIdNode.isNull()) {
            return null;
        }
        return responseIdNode.asString();
    }

    /**
     * Collects function_call items in output order. An empty array returned here is the signal
     * chat uses to end the loop. A single call runs on the calling thread, while several run
     * concurrently, one virtual thread each.
     */
    private ArrayNode buildFunctionCallOutputs(
            JsonNode output,
            AiAuthorizationProfile profile
    ) {
        List<FunctionCallInfo> functionCalls = new ArrayList<>();
        // Items of other types, such as message items, are skipped here; extractTextFromOutput
        // reads those instead.
        for (JsonNode outputItem : output) {
            String type = outputItem.path("type").asString();
            if (!"function_call".equals(type)) {
                continue;
            }

            String callId = outputItem.path("call_id").asString();
            String functionName = outputItem.path("name").asString();
            String argumentsJson = outputItem.path("arguments").asString();
            log.debug("#buildFunctionCallOutputs: functionCall={}", functionName);
            log.trace("#buildFunctionCallOutputs: functionCall={}, arguments={}", functionName, argumentsJson);
            functionCalls.add(new FunctionCallInfo(callId, functionName, argumentsJson));
        }

        if (functionCalls.isEmpty()) {
            return objectMapper.createArrayNode();
        }

        if (functionCalls.size() == 1) {
            FunctionCallInfo call = functionCalls.getFirst();
            String toolResult = executeFunctionCall(call, profile);
            ArrayNode result = objectMapper.createArrayNode();
            result.add(buildFunctionCallOutputNode(call.callId(), toolResult));
            return result;
        }

        // Several tool calls run in parallel on virtual threads; results keep the order of the calls
        ExecutorService toolCallExecutor = Executors.newVirtualThreadPerTaskExecutor();
        try {
            var objectNodeTasks = new ArrayList<CompletableFuture<ObjectNode>>(functionCalls.size());
            for (FunctionCallInfo call : functionCalls) {
                objectNodeTasks.add(CompletableFuture.supplyAsync(() -> {
                    String toolResult = executeFunctionCall(call, profile);
                    return buildFunctionCallOutputNode(call.callId(), toolResult);
                }, toolCallExecutor));
            }

            // allOf completes only when every task does, so one timed get bounds the whole batch;
            // calls taking 10, 50 and 130 seconds fail the round at 120 seconds.
            CompletableFuture<Void> allFutures = CompletableFuture.allOf(objectNodeTasks.toArray(new CompletableFuture[0]));
            try {
                allFutures.get(TOOL_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                log.warn("#buildFunctionCallOutputs: parallel tool calls timed out after {} seconds", TOOL_CALL_TIMEOUT_SECONDS);
                throw new IllegalStateException("Tool calls timed out");
            } catch (ExecutionException e) {
                throw new IllegalStateException("Tool call execution failed", e.getCause());
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets code further up the stack still see the
                // interruption.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Tool call execution interrupted", e);
            }

            ArrayNode functionCallOutputs = objectMapper.createArrayNode();
            for (var objectNodeTask : objectNodeTasks) {
                // join cannot block here, because the timed get has already returned normally.
                functionCallOutputs.add(objectNodeTask.join());
            }
            return functionCallOutputs;
        } finally {
            // shutdownNow in finally interrupts tasks still running after a timeout or failure, so
            // they do not keep running past the round.
            toolCallExecutor.shutdownNow();
        }
    }

    private ObjectNode buildFunctionCallOutputNode(String callId, String toolResult) {
        ObjectNode node = objectMapper.createObjectNode();
        // The call_id copied from the function_call item pairs this result with the call that
        // produced it.
        node.put("type", "function_call_output");
        node.put("call_id", callId);
        node.put("output", toolResult);
        return node;
    }

    /**
     * Any exception from argument parsing or tool execution becomes an error string sent to the
     * model as the tool output, so one failing tool does not abort the chat turn.
     */
    private String executeFunctionCall(FunctionCallInfo call, AiAuthorizationProfile profile) {
        try {
            Map<String, Object> arguments = parseFunctionArguments(call.functionName(), call.argumentsJson());
            String result = openAiToolRegistry.executeToolCall(
                    call.functionName(),
                    arguments,
                    profile
            );
            log.trace("#executeFunctionCall: functionCall={}, result={}", call.functionName(), result);
            return result;
        } catch (Exception e) {
            log.warn("#executeFunctionCall: functionCall={} failed: {}", call.functionName(), e.getMessage());
            log.trace("#executeFunctionCall: functionCall={} stackTrace", call.functionName(), e);
            return "Error executing " + call.functionName() + ": " + e.getMessage();
        }
    }

    private Map<String, Object> parseFunctionArguments(String functionName, String argumentsJson) {
        try {
            // The model sends arguments as a JSON string that must decode to an object; {"id":5}
            // gives a map with the key id.
            return objectMapper.readValue(argumentsJson, MAP_TYPE_REFERENCE);
        } catch (JacksonException jsonProcessingException) {
            log.warn("#parseFunctionArguments: failed to parse arguments for {}: {}", functionName, jsonProcessingException.getMessage());
            log.trace("#parseFunctionArguments: functionCall={}, rawJson={}", functionName, argumentsJson);
            // This is rethrown as IllegalArgumentException, which executeFunctionCall catches and
            // reports back to the model.
            throw new IllegalArgumentException(
                    "Failed to parse function arguments for " + functionName
                            + ": " + jsonProcessingException.getMessage()
            );
        }
    }

    /**
     * Concatenates the output_text parts of every message item in order, with no separators; parts
     * "Hi" and " there" give "Hi there". A part without text adds nothing, and a fixed notice is
     * returned if nothing was collected.
     */
    private String extractTextFromOutput(JsonNode output) {
        StringBuilder stringBuilder = new StringBuilder();
        for (JsonNode outputItem : output) {
            String type = outputItem.path("type").asString();
            if (!"message".equals(type)) {
                continue;
            }
            JsonNode content = outputItem.path("content");
            for (JsonNode contentItem : content) {
                String contentType = contentItem.path("type").asString();
                if ("output_text".equals(contentType)) {
                    stringBuilder.append(contentItem.path("text").asString(""));
                }
            }
        }
        if (!stringBuilder.isEmpty()) {
            return stringBuilder.toString();
        }
        return "No response received.";
    }

    private JsonNode callResponses(
            OpenAIClient openAIClient,
            ArrayNode input,
            List<Map<String, Object>> tools,
            String previousResponseId
    ) {
        // The system prompt goes into instructions on every round's request, not only the first.
        ObjectNode requestBody = objectMapper.createObjectNode();
        requestBody.put("model", openAIClient.getModel());
        requestBody.set("input", input);
        requestBody.put("instructions", aiProperties.getSystemPrompt());

        if (previousResponseId != null) {
            requestBody.put("previous_response_id", previousResponseId);
        }

        // The tools field is left out entirely when the profile allows no tools.
        if (!tools.isEmpty()) {
            requestBody.set("tools", objectMapper.valueToTree(tools));
        }

        log.debug("#callResponses: model={}, toolsCount={}, inputItems={}", openAIClient.getModel(), tools.size(), input.size());
        log.trace("#callResponses request: {}", requestBody);
        JsonNode response = openAIClient.executeJsonPostForJsonNode("/responses", requestBody);
        // A null reply becomes an IllegalStateException that chat does not catch, so the whole
        // turn fails.
        if (response == null) {
            throw new IllegalStateException("OpenAI Responses API returned null response");
        }
        log.trace("#callResponses response: {}", response);
        return response;
    }

    /**
     * Holds the fields copied from one function_call output item until it is executed.
     */
    private record FunctionCallInfo(String callId, String functionName, String argumentsJson) {
    }
}
