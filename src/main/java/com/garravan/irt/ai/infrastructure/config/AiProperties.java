package com.garravan.irt.ai.infrastructure.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the AI features under {@code irt.ai}: the OpenAI connection and models, and the
 * limits of the chat assistant.
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "irt.ai")
public class AiProperties {

    /**
     * Upper bound on model round trips (tool calls) for one chat message.
     */
    private int maxToolCallRounds = 10;

    /**
     * Instructions sent with every chat request.
     */
    private String systemPrompt = """
            You are the assistant of an SAP integration tracking tool. You answer questions about the \
            SAP Cloud Integration agents and iFlows of the user's organization using the tools you are given. \
            Only state facts the tools returned; say so when a tool found nothing.""";

    private OpenAi openai = new OpenAi();

    /**
     * Connection to the OpenAI API.
     */
    @Getter
    @Setter
    public static class OpenAi {

        /**
         * Base URL of the OpenAI REST API, including the version path.
         */
        private String baseUrl = "https://api.openai.com/v1";

        /**
         * API key; without it the AI features are reported as not configured.
         */
        private String apiKey;

        /**
         * Model of the chat assistant.
         */
        private String chatModel = "gpt-4.1";

        /**
         * Model that writes the iFlow documentation.
         */
        private String documentationModel = "gpt-4.1-mini";

        /**
         * Model that computes the documentation embeddings.
         */
        private String embeddingModel = "text-embedding-3-small";

        /**
         * Whether the connections go through the proxy of the JVM settings https.proxyHost and
         * https.proxyPort.
         */
        private boolean useProxy = false;
    }
}
