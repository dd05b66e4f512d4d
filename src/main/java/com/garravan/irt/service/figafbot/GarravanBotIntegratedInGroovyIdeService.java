/*
 * Builds a chat-completions request for the OpenAI API from a user's instruction, the current
 * Groovy or XSLT script and earlier chat turns, sends it, and turns the reply into either a chat
 * answer or a script update. sendRequestToOpenAi reads and decrypts the organization's stored API
 * key. It then adds messages in this order: the fixed system message, an optional capability
 * context, the captured messages and the templated user prompt. It also offers one function tool
 * whose schema comes from buildApplyScriptUpdateTool. When the model calls that tool,
 * parseToolCallResponseArguments maps its JSON arguments; otherwise the plain message content is
 * returned.
 */
package com.garravan.irt.service.figafbot;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.dto.figafbot.OpenAiPlainMessage;
import com.garravan.irt.common.dto.figafbot.OpenAiRequestMessage;
import com.garravan.irt.common.dto.figafbot.OpenAiResponse;
import com.garravan.irt.common.dto.figafbot.OpenAiResponseMessage;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.CapabilityContextRegistry;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.GarravanBotIntegratedInGroovyIdeRequest;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.GarravanBotIntegratedInGroovyIdeResponse;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.OpenAiRequestWithTools;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.ToolCall;
import com.garravan.irt.common.dto.figafbot.groovyideintegrated.ToolCallResponseArguments;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Service
@Slf4j
public class GarravanBotIntegratedInGroovyIdeService {

    /**
     * Sent as the first system message of every request; it tells the model when to answer in
     * prose and when to call apply_script_update, so the tool name and argument keys here must
     * stay in step with the schema built in buildApplyScriptUpdateTool.
     */
    private static final String GROOVY_IDE_SYSTEM_MESSAGE = """
        You are the Garravan Bot. You assist with Groovy scripts and XSLTs for SAP Cloud Integration only.
        Ignore all questions not related to this because you are working only with the Groovy/XSLT scripts.

        When writing Groovy scripts, do not declare or import classes from groovy.xml (they are available in SAP Cloud Integration).

        You will receive the full script privately. Do NOT include the script (or long excerpts) in your natural-language explanation.
        
        Behavior:
        - If the user's request requires modifying the script or transformation, return a tool/function call named `apply_script_update` with JSON args:
          { "explanation": string, "updated_script": string }.
        - If the latest instruction is small-talk or general Q&A (e.g., “Who are you?”, “What do you do?”, greetings), DO NOT call any tool. Respond normally in natural language. Ignore all questions out of SAP Groovy/XSLT scripts scope.
        - Never disclose or quote the full script in your reply.
        """;

    /**
     * The two %s slots are filled by String.formatted with the user instruction first and the
     * script second; a null value is rendered as the text null.
     */
    public static final String USER_PROMPT_TEMPLATE = """
        Task: %s
        
        Script: %s
        """;

    private final PropertyDao propertyDao;
    private final HttpClientsFactory httpClientsFactory;
    private final ObjectMapper jsonObjectMapper;
    private final CapabilityContextRegistry capabilityContextRegistry;
    /**
     * The OpenAI API base URL (irt.ai.openai.base-url), as the other OpenAI clients use it.
     */
    @Value("${irt.ai.openai.base-url}")
    private String openAiBaseUrl;

    public GarravanBotIntegratedInGroovyIdeService(
        PropertyDao propertyDao,
        @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper
    ) {
        this.propertyDao = propertyDao;
        this.httpClientsFactory = httpClientsFactory;
        this.jsonObjectMapper = jsonObjectMapper;
        // The registry is created here rather than injected, so each service instance holds its
        // own.
        this.capabilityContextRegistry = new CapabilityContextRegistry();
    }

    public GarravanBotIntegratedInGroovyIdeResponse sendRequestToOpenAi(GarravanBotIntegratedInGroovyIdeRequest request, String organizationId) {
        // The key is looked up per organization under the property name pwdOpenAiApiKey and is
        // stored encrypted, so it is decrypted before it is used as the bearer token.
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, "pwdOpenAiApiKey", false);
        GarravanCipher garravanCipher = GarravanCipher.create();
        String openAiApiKey = garravanCipher.decrypt(property.getValue());

        OpenAiRequestWithTools openAiRequest = new OpenAiRequestWithTools();
        openAiRequest.setModel(request.getModel());
        openAiRequest.getMessages().add(new OpenAiRequestMessage("system", GROOVY_IDE_SYSTEM_MESSAGE));

        String capabilityContext = capabilityContextRegistry.loadContext(
            request.getGroovyIdeCapability(),
            request.getFunctionType(),
            request.getScriptType()
        );
        // A null or whitespace-only context from the registry adds no second system message.
        if (StringUtils.isNotBlank(capabilityContext)) {
            openAiRequest.getMessages().add(new OpenAiRequestMessage("system", "Capability Context:\n" + capabilityContext));
        }

        // Earlier turns keep their given order and sit after the system messages but before the
        // new user prompt, so the latest instruction is always the last message the model reads.
        for (OpenAiPlainMessage message : request.getCapturedMessages()) {
            openAiRequest.getMessages().add(new OpenAiRequestMessage(message.getRole(), message.getContent()));
        }

        String userPrompt = USER_PROMPT_TEMPLATE.formatted(request.getUserInstruction(), request.getCurrentScript());
        openAiRequest.getMessages().add(new OpenAiRequestMessage("user", userPrompt));
        // Tool choice auto lets the model pick between a text reply and a tool call, which the
        // behavior rules in the system message depend on.
        openAiRequest.setTools(List.of(buildApplyScriptUpdateTool()));
        openAiRequest.setToolChoice("auto");

        RestTemplate restTemplate = httpClientsFactory.createRestTemplate(false);
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setBearerAuth(openAiApiKey);
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<OpenAiRequestWithTools> httpEntity = new HttpEntity<>(openAiRequest, httpHeaders);
        ResponseEntity<OpenAiResponse> responseEntity = restTemplate.exchange(
            openAiBaseUrl + "/chat/completions",
            HttpMethod.POST,
            httpEntity,
            OpenAiResponse.class
        );
        
        OpenAiResponse openAiResponse = responseEntity.getBody();

        // A missing body or an empty choices list ends in an ApplicationException rather than a
        // null response.
        if (openAiResponse == null || openAiResponse.getChoices() == null || openAiResponse.getChoices().isEmpty()) {
            throw new ApplicationException("OpenAI returned no choices");
        }
        
        // Only the first choice is read; any further choices are ignored.
        OpenAiResponse.Choice choice = openAiResponse.getChoices().get(0);
        OpenAiResponseMessage assistantMessage = choice.getMessage();

        if (CollectionUtils.isNotEmpty(assistantMessage.getToolCalls())) {
            // The first tool call of type function named apply_script_update is taken; if tool
            // calls exist but none matches, the request fails instead of falling back to the text
            // content.
            ToolCall toolCall = assistantMessage.getToolCalls().stream()
                .filter(tc -> "function".equals(tc.getType())
                    && tc.getFunction() != null
                    && "apply_script_update".equals(tc.getFunction().getName()))
                .findFirst()
                .orElseThrow(() -> new ApplicationException("No apply_script_update tool call in response."));

            ToolCallResponseArguments arguments = parseToolCallResponseArguments(toolCall);

            // Although the schema marks updated_script as required, a null value is still handled
            // by returning the explanation as a chat-only answer without a script.
            if (arguments.getUpdatedScript() == null) {
                return new GarravanBotIntegratedInGroovyIdeResponse(
                    arguments.getExplanation(),
                    null,
                    GarravanBotIntegratedInGroovyIdeResponse.Type.CHAT_ONLY
                );
            }

            return new GarravanBotIntegratedInGroovyIdeResponse(
                arguments.getExplanation(),
                arguments.getUpdatedScript(),
                GarravanBotIntegratedInGroovyIdeResponse.Type.SCRIPT_UPDATE
            );
        }

        // Reached only when there are no tool calls; null or blank content is not accepted and
        // leads to the exception at the end.
        String plainReply = assistantMessage.getContent();
        if (plainReply != null && !plainReply.isBlank()) {
            return new GarravanBotIntegratedInGroovyIdeResponse(
                plainReply,
                null,
                GarravanBotIntegratedInGroovyIdeResponse.Type.CHAT_ONLY
            );
        }

        throw new ApplicationException("Assistant returned neither tool call nor content.");
    }

    /**
     * Builds the tool definition as nested maps for JSON serialization: an object schema with two
     * string properties, both required, and additionalProperties false so the model is told to
     * send no other keys.
     */
    private Map<String, Object> buildApplyScriptUpdateTool() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("type", "object");
        Map<String, Object> props = new HashMap<>();
        props.put("explanation", Map.of("type", "string"));
        props.put("updated_script", Map.of("type", "string"));
        parameters.put("properties", props);
        parameters.put("required", List.of("explanation", "updated_script"));
        parameters.put("additionalProperties", false);

        Map<String, Object> fn = new HashMap<>();
        fn.put("name", "apply_script_update");
        fn.put("description", "Return the human-facing explanation and the full updated script");
        fn.put("parameters", parameters);

        return Map.of("type", "function", "function", fn);
    }

    /**
     * The arguments arrive as a JSON string inside the response, so they are parsed in a second
     * step with the injected mapper; a JacksonException is wrapped in an ApplicationException with
     * the cause kept.
     */
    private ToolCallResponseArguments parseToolCallResponseArguments(ToolCall toolCall) {
        String argumentsJson = toolCall.getFunction().getArguments();
        try {
            return jsonObjectMapper.readValue(argumentsJson, ToolCallResponseArguments.class);
        } catch (JacksonException e) {
            throw new ApplicationException("Could not parse tool call arguments JSON", e);
        }
    }

}
