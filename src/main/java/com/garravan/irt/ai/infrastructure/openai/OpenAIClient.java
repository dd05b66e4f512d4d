/*
 * Wraps the OpenAI HTTP API in a blocking facade over one pooled reactive WebClient, covering
 * cached embeddings, Responses generation, input-token counting and the Files/Batches workflow.
 * The constructor builds the Netty client with its timeouts and optional proxy, and each public
 * method builds a request, calls block() on it and parses the JSON that comes back with the shared
 * static mapper. A batch run goes through uploadBatchBytes for a file id, then
 * createBatchJobEmbeddings or createBatchJobResponses for a batch id, then getBatchJobStatus
 * polls, downloadBatchOutputToFile fetches the result, and deleteFile or cancelBatchJob clean up.
 * Failures are rethrown as ApplicationException with text from extractErrorDetail, mostly carrying
 * a retryable flag from OpenAIErrorClassifier. close disposes the connection pool that all of
 * these calls share.
 */
package com.garravan.irt.ai.infrastructure.openai;

import com.garravan.irt.ai.infrastructure.config.OpenAiClientConfig;
import com.garravan.irt.common.exception.ApplicationException;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.netty.channel.ChannelOption;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;
import reactor.netty.transport.ProxyProvider;
import reactor.util.retry.Retry;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

@Slf4j
@Getter
public class OpenAIClient {

    /**
     * One mapper is shared by all instances and by the static parse helpers, which is possible
     * because a built JsonMapper is thread-safe.
     */
    private static final JsonMapper JSON_MAPPER = JsonMapper.builder().build();
    /**
     * Allows only letters, digits, underscore, colon and hyphen, so an id that passes cannot add
     * path segments or a query string when it is concatenated into a URI.
     */
    private static final Pattern OPENAI_ID_PATTERN = Pattern.compile("^[a-zA-Z0-9_:-]+$");

    /**
     * Every request goes through this client, so the base URL, bearer token and JSON content-type
     * default apply to all of them.
     */
    private final WebClient webClient;
    private final ConnectionProvider connectionProvider;
    /**
     * Keyed by the exact input text, so inputs that differ only in whitespace or case are stored
     * as separate entries.
     */
    private final Cache<String, float[]> embeddingCache;
    private final String model;

    /**
     * A non-numeric https.proxyPort makes Integer.parseInt throw here, but only when the proxy is
     * actually enabled.
     */
    public OpenAIClient(String apiKey, String model, boolean useProxyForConnections, String baseUrl) {
        // At most 100 concurrent connections; idle ones close after 30 seconds, and a request
        // waiting more than 5 seconds for a free connection fails.
        ConnectionProvider connectionProvider = ConnectionProvider.builder("openai-connection-pool")
            .maxConnections(100)
            .maxIdleTime(Duration.ofSeconds(30))
            .pendingAcquireTimeout(Duration.ofSeconds(5))
            .build();
        this.connectionProvider = connectionProvider;

        // Connection setup is capped at 20 seconds, and each response has 90 seconds to arrive.
        HttpClient httpClientBase = HttpClient.create(connectionProvider)
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 20_000)
            .responseTimeout(Duration.ofSeconds(90))
            .doOnChannelInit((connectionObserver, channel, remoteAddress) -> {
                // Both handlers are added on every new channel. The read handler fails a
                // connection after 90 idle seconds without inbound data, and the write handler
                // fails it when a write takes over 20 seconds.
                channel.pipeline().addLast(new ReadTimeoutHandler(90));
                channel.pipeline().addLast(new WriteTimeoutHandler(20));
            });

        // The proxy comes from JVM-wide system properties, not from constructor arguments, and the
        // flag only decides whether they are honoured.
        String proxyHost = System.getProperty("https.proxyHost");
        String proxyPort = System.getProperty("https.proxyPort");
        HttpClient httpClient;
        if (shouldUseProxy(useProxyForConnections, proxyHost, proxyPort)) {
            httpClient = httpClientBase.proxy(proxySpec -> proxySpec
                .type(ProxyProvider.Proxy.HTTP)
                .host(proxyHost)
                .port(Integer.parseInt(proxyPort))
            );
        } else {
            httpClient = httpClientBase;
        }

        // The JSON content type is only a default; uploadBatchBytes replaces it with multipart for
        // its own request.
        this.webClient = WebClient.builder()
            .clientConnector(new ReactorClientHttpConnector(httpClient))
            .baseUrl(baseUrl)
            .defaultHeader(HttpHeaders.AUTHORIZATION, "Bearer " + apiKey)
            .defaultHeader(HttpHeaders.CONTENT_TYPE, "application/json")
            .build();

        // Entries expire 6 hours after being written, and once 10,000 entries are held, older ones
        // are evicted.
        this.embeddingCache = Caffeine.newBuilder()
            .expireAfterWrite(6, TimeUnit.HOURS)
            .maximumSize(10_000)
            .build();

        this.model = model;
    }

    /**
     * Returns the vector for the text, serving repeats from the cache and calling /embeddings with
     * retry on a miss.
     */
    public float[] embed(String inputText) {
        log.debug("#embed inputTextLength={}", inputText == null ? 0 : inputText.length());
        // Blank or null input returns null without a request and without touching the cache.
        if (StringUtils.isBlank(inputText)) {
            log.debug("#embed inputText is blank, returning null");
            return null;
        }
        try {
            // A hit returns the stored array object itself, so a caller that changes its elements
            // also changes what later callers get for the same text.
            float[] cachedEmbedding = embeddingCache.getIfPresent(inputText);
            if (cachedEmbedding != null) {
                return cachedEmbedding;
            }

            Map<String, Object> requestPayload = new LinkedHashMap<>();
            requestPayload.put("model", model);
            requestPayload.put("input", inputText);
            String responseBody = executeJsonPost("/embeddings", requestPayload);
            float[] embeddingVector = parseEmbedding(responseBody);
            // Whatever parseEmbedding returns is cached, including a zero-length vector when the
            // response had no embedding field.
            embeddingCache.put(inputText, embeddingVector);
            return embeddingVector;
        } catch (Exception exception) {
            // Every failure is re-wrapped here, including an ApplicationException from parsing,
            // and no retryable flag is passed, unlike the batch methods.
            String errorDetail = extractErrorDetail(exception);
            throw new ApplicationException("Failed to process embed: " + errorDetail, exception);
        }
    }

    /**
     * Unlike embed there is no blank check, so a null or empty input is sent as-is and the
     * server's rejection comes back wrapped.
     */
    public String generateResponse(String inputText) {
        log.debug("#generateResponse inputTextLength={}", inputText == null ? 0 : inputText.length());
        try {
            Map<String, Object> requestPayload = new LinkedHashMap<>();
            requestPayload.put("model", model);
            requestPayload.put("input", inputText);
            String responseBody = executeJsonPost("/responses", requestPayload);
            return parseResponse(responseBody);
        } catch (Exception exception) {
            String errorDetail = extractErrorDetail(exception);
            throw new ApplicationException("Failed to generate response: " + errorDetail, exception);
        }
    }

    public String uploadBatchBytes(byte[] jsonlBytes) {
        log.debug("#uploadBatchBytes jsonlByteLength={}", jsonlBytes == null ? 0 : jsonlBytes.length);
        try {
            // The upload is a single attempt with no retry policy, and its outcome only reaches
            // the caller through the retryable flag.
            MultipartBodyBuilder multipartBodyBuilder = new MultipartBodyBuilder();
            multipartBodyBuilder.part("purpose", "batch");
            // A random UUID file name keeps every upload distinct. The part is labelled text/plain
            // although its content is JSON lines.
            multipartBodyBuilder.part("file", jsonlBytes)
                .filename(UUID.randomUUID() + ".jsonl")
                .contentType(MediaType.TEXT_PLAIN);

            String responseJson = webClient.post()
                .uri("/files")
                .contentType(MediaType.MULTIPART_FORM_DATA)
                .body(BodyInserters.fromMultipartData(multipartBodyBuilder.build()))
                .retrieve()
                .bodyToMono(String.class)
                .block();

            JsonNode rootNode = JSON_MAPPER.readTree(responseJson);
            // The returned file id is what createBatchJobEmbeddings or createBatchJobResponses
            // expect as inputFileId.
            return rootNode.path("id").asString();
        } catch (Exception exception) {
            boolean retryable = OpenAIErrorClassifier.isRetryable(exception);
            String errorDetail = extractErrorDetail(exception);
            throw new ApplicationException("Failed to upload batch file: " + errorDetail, exception, retryable);
        }
    }

    public String createBatchJobEmbeddings(String inputFileId) {
        log.debug("#createBatchJobEmbeddings inputFileId={}", inputFileId);
        try {
            // createBatchJob already converts every failure into ApplicationException, which the
            // first catch passes through unchanged, so its retryable flag survives.
            return createBatchJob(inputFileId, "/v1/embeddings");
        } catch (ApplicationException applicationException) {
            throw applicationException;
        } catch (Exception exception) {
            boolean retryable = OpenAIErrorClassifier.isRetryable(exception);
            String errorDetail = extractErrorDetail(exception);
            throw new ApplicationException("Failed to create embeddings batch job: " + errorDetail, exception, retryable);
        }
    }

    /**
     * Asks the token-counting endpoint how many input tokens a Responses payload would use,
     * logging elapsed milliseconds on both success and failure.
     */
    public long countInputTokens(Map<String, Object> responseRequestPayload) {
        log.debug("#countInputTokens payloadKeys={}", responseRequestPayload == null ? null : responseRequestPayload.keySet());
        long startNanos = System.nanoTime();
        try {
            // The payload is copied so the caller's map is never modified. A null map throws from
            // this copy and ends in the generic catch below.
            Map<String, Object> tokenCountRequestPayload = new LinkedHashMap<>(responseRequestPayload);
            // A model already in the payload wins; the client's model is only a fallback.
            if (!tokenCountRequestPayload.containsKey("model")) {
                tokenCountRequestPayload.put("model", model);
            }
            String responseBody = executeJsonPost("/responses/input_tokens", tokenCountRequestPayload);
            long inputTokenCount = parseInputTokenCount(responseBody);
            log.debug("#countInputTokens succeeded inputTokens={} elapsedMs={}",
                inputTokenCount,
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos));
            return inputTokenCount;
        } catch (ApplicationException applicationException) {
            log.warn("#countInputTokens failed (application) elapsedMs={} message={}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos),
                applicationException.getMessage());
            throw applicationException;
        } catch (Exception exception) {
            boolean retryable = OpenAIErrorClassifier.isRetryable(exception);
            String errorDetail = extractErrorDetail(exception);
            log.warn("#countInputTokens failed elapsedMs={} retryable={} errorDetail={}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos),
                retryable,
                errorDetail);
            throw new ApplicationException("Failed to count input tokens: " + errorDetail, exception, retryable);
        }
    }

    public String createBatchJobResponses(String inputFileId) {
        log.debug("#createBatchJobResponses inputFileId={}", inputFileId);
        try {
            return createBatchJob(inputFileId, "/v1/responses");
        } catch (ApplicationException applicationException) {
            throw applicationException;
        } catch (Exception exception) {
            boolean retryable = OpenAIErrorClassifier.isRetryable(exception);
            String errorDetail = extractErrorDetail(exception);
            throw new ApplicationException("Failed to create responses batch job: " + errorDetail, exception, retryable);
        }
    }

    /**
     * The endpoint is a value in the body naming the API the batch lines target, not the URI being
     * called. Callers use the /v1 path form for it.
     */
    public String createBatchJob(String inputFileId, String endpoint) {
        log.debug("#createBatchJob inputFileId={} endpoint={}", inputFileId, endpoint);
        try {
            Map<String, Object> requestPayload = new LinkedHashMap<>();
            requestPayload.put("input_file_id", inputFileId);
            requestPayload.put("endpoint", endpoint);
            // The completion window is fixed at 24h for every batch this class creates.
            requestPayload.put("completion_window", "24h");
            // Creates are not retried here. A retried create after a lost response could submit
            // the batch twice, so retry is left to the caller through the retryable flag.
            String responseBody = webClient.post()
                .uri("/batches")
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(requestPayload)
                .retrieve()
                .bodyToMono(String.class)
                .block();
            JsonNode rootNode = JSON_MAPPER.readTree(responseBody);
            return rootNode.path("id").asString();
        } catch (Exception exception) {
            boolean retryable = OpenAIErrorClassifier.isRetryable(exception);
            String errorDetail = extractErrorDetail(exception);
            throw new ApplicationException("Failed to create batch job: " + errorDetail, exception, retryable);
        }
    }

    public JsonNode getBatchJobStatus(String batchId) {
        log.debug("#getBatchJobStatus batchId={}", batchId);
        try {
            // Validation runs inside the try, so a malformed id comes back as
            // ApplicationException, with retryable set by the classifier.
            validateOpenAiId(batchId, "batchId");
            String json = webClient.get()
                .uri("/batches/" + batchId)
                .retrieve()
                .bodyToMono(String.class)
                .block();

            // The whole batch object is returned unparsed, so callers read status and output ids
            // from it themselves.
            return JSON_MAPPER.readTree(json);
        } catch (Exception exception) {
            boolean retryable = OpenAIErrorClassifier.isRetryable(exception);
            String errorDetail = extractErrorDetail(exception);
            throw new ApplicationException("Failed to retrieve batch status: " + errorDetail, exception, retryable);
        }
    }

    /**
     * Streams the file content to a new temp file and returns its path. The caller owns that file
     * and must delete it.
     */
    public Path downloadBatchOutputToFile(String fileId) {
        log.debug("#downloadBatchOutputToFile fileId={}", fileId);
        Path temporaryFilePath = null;
        try {
            validateOpenAiId(fileId, "fileId");

            // The temp file is made before the request so the failure path always has a concrete
            // file to remove. It already exists empty, which is why the write opens it with
            // TRUNCATE_EXISTING rather than CREATE.
            temporaryFilePath = Files.createTempFile(
                "openai-batch-",
                ".jsonl"
            );

            // This Flux is lazy; no HTTP request is sent until block() subscribes to the write
            // below.
            Flux<DataBuffer> responseDataBufferFlux = webClient.get()
                .uri("/files/" + fileId + "/content")
                .retrieve()
                .bodyToFlux(DataBuffer.class);

            Mono<Void> completionMono = DataBufferUtils.write(
                responseDataBufferFlux,
                temporaryFilePath,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
            );

            // Blocks until every buffer has been written or the stream errors, so the returned
            // path points to a complete file.
            completionMono.block();

            return temporaryFilePath;

        } catch (Exception exception) {
            // A half-written file is removed so failed downloads do not pile up. A delete failure
            // is only logged, so the original error is still the one thrown.
            if (temporaryFilePath != null) {
                try {
                    Files.deleteIfExists(temporaryFilePath);
                } catch (Exception deleteException) {
                    log.warn("Failed to delete temp file {} after download error", temporaryFilePath, deleteException);
                }
            }
            boolean retryable = OpenAIErrorClassifier.isRetryable(exception);
            String errorDetail = extractErrorDetail(exception);
            throw new ApplicationException("Failed to download batch: " + errorDetail, exception, retryable);
        }
    }

    /**
     * Best-effort delete of an OpenAI file.
     *
     * <p>Returns {@code true} for a blank id, for any successful response and for 404 - a file
     * that is already gone counts as deleted. Other errors are swallowed and logged, and
     * {@code false} is returned.
     */
    public boolean deleteFile(String fileId) {
        log.debug("#deleteFile fileId={}", fileId);
        if (StringUtils.isBlank(fileId)) {
            return true;
        }
        try {
            // A malformed id throws IllegalArgumentException, which the generic catch turns into a
            // false result rather than an exception.
            validateOpenAiId(fileId, "fileId");
            webClient.delete()
                .uri("/files/" + fileId)
                .retrieve()
                .bodyToMono(String.class)
                .block();
            return true;
        } catch (WebClientResponseException.NotFound _) {
            log.debug("OpenAI file {} already absent, treating delete as success", fileId);
            return true;
        } catch (Exception exception) {
            log.warn("Failed to delete OpenAI file {}: {}", fileId, extractErrorDetail(exception));
            return false;
        }
    }

    /**
     * Best-effort cancel of an OpenAI batch.
     *
     * <p>A blank id is ignored and 404 is treated as success. Any other error is swallowed
     * and logged.
     */
    public void cancelBatchJob(String batchId) {
        log.debug("#cancelBatchJob batchId={}", batchId);
        if (StringUtils.isBlank(batchId)) {
            return;
        }
        try {
            // A malformed id is logged as a failed cancel and swallowed like any other error.
            validateOpenAiId(batchId, "batchId");
            webClient.post()
                .uri("/batches/" + batchId + "/cancel")
                .retrieve()
                .bodyToMono(String.class)
                .block();
        } catch (WebClientResponseException.NotFound _) {
            log.debug("OpenAI batch {} already absent, treating cancel as success", batchId);
        } catch (Exception exception) {
            log.warn("Failed to cancel OpenAI batch {}: {}", batchId, extractErrorDetail(exception));
        }
    }

    /**
     * Same retry policy as executeJsonPost, but it takes any serializable body and decodes
     * straight to JsonNode, sending an Accept header for JSON.
     */
    public JsonNode executeJsonPostForJsonNode(String uri, Object requestPayload) {
        log.debug("#executeJsonPostForJsonNode uri={}", uri);
        try {
            // With the filter, non-retryable errors fail at once. When retries run out, Reactor
            // raises an exhaustion error whose cause is the last failure, and extractErrorDetail
            // still reaches that cause by walking the chain.
            Retry retrySpecification = Retry.backoff(3, OpenAiClientConfig.INITIAL_BACKOFF_DURATION)
                .maxBackoff(OpenAiClientConfig.MAX_BACKOFF_DURATION)
                .filter(OpenAIErrorClassifier::isRetryable);

            return webClient.post()
                .uri(uri)
                .contentType(MediaType.APPLICATION_JSON)
                .accept(MediaType.APPLICATION_JSON)
                .bodyValue(requestPayload)
                .retrieve()
                .bodyToMono(JsonNode.class)
                .retryWhen(retrySpecification)
                .block();
        } catch (ApplicationException applicationException) {
            throw applicationException;
        } catch (Exception exception) {
            boolean retryable = OpenAIErrorClassifier.isRetryable(exception);
            String errorDetail = extractErrorDetail(exception);
            throw new ApplicationException("Failed to execute Responses API call: " + errorDetail, exception, retryable);
        }
    }

    /**
     * Disposes the pool shared by every request of this instance; requests made after this have no
     * live pool behind them.
     */
    public void close() {
        log.debug("#close");
        try {
            connectionProvider.dispose();
        } catch (Exception exception) {
            log.warn("Failed to dispose connection provider", exception);
        }
    }

    /**
     * Walks the cause chain to the first HTTP error response and prefers its body's error.message.
     * For example, a body of {"error":{"message":"Rate limit reached"}} yields "Rate limit
     * reached", and a plain-text body "Bad Gateway" is returned whole.
     */
    static String extractErrorDetail(Throwable exception) {
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            if (cause instanceof WebClientResponseException responseException) {
                String responseBody = responseException.getResponseBodyAsString();
                if (StringUtils.isNotBlank(responseBody)) {
                    try {
                        JsonNode errorNode = JSON_MAPPER.readTree(responseBody);
                        JsonNode messageNode = errorNode.path("error").path("message");
                        if (messageNode.isMissingNode()) {
                            return responseBody;
                        }
                        return messageNode.asString();
                    } catch (Exception _) {
                        return responseBody;
                    }
                }
                // An HTTP error with a blank body falls back to the exception's own message.
                return responseException.getMessage();
            }
        }
        // No HTTP error anywhere in the chain: the outermost exception's message is used.
        return exception != null ? exception.getMessage() : "";
    }

    /**
     * Reads only the first element of data, so any further embeddings in a multi-input response
     * are ignored.
     */
    static float[] parseEmbedding(String json) {
        try {
            JsonNode rootNode = JSON_MAPPER.readTree(json);
            JsonNode dataArray = rootNode.path("data");
            if (!dataArray.isArray() || dataArray.isEmpty()) {
                throw new ApplicationException("OpenAI embedding response has empty 'data' array");
            }
            JsonNode embeddingNode = dataArray.get(0).path("embedding");
            // A missing embedding field yields size 0 and therefore an empty vector, not an error.
            int vectorLength = embeddingNode.size();
            float[] embeddingVector = new float[vectorLength];
            for (int index = 0; index < vectorLength; index++) {
                // JSON numbers are read as double and narrowed, so [0.12, -0.5] becomes {0.12f,
                // -0.5f} with float precision.
                embeddingVector[index] = (float) embeddingNode.get(index).asDouble();
            }
            return embeddingVector;
        } catch (ApplicationException applicationException) {
            throw applicationException;
        } catch (Exception exception) {
            throw new ApplicationException("Failed to parse embedding", exception);
        }
    }

    /**
     * Returns the text of the first content element of the first message item. For output
     * [{"type":"reasoning"},{"type":"message","content":[{"text":"Hi"}]}] the result is "Hi".
     */
    static String parseResponse(String json) {
        try {
            JsonNode rootNode = JSON_MAPPER.readTree(json);
            JsonNode outputArray = rootNode.path("output");
            if (!outputArray.isArray() || outputArray.isEmpty()) {
                throw new ApplicationException("OpenAI response has empty 'output' array");
            }
            JsonNode messageNode = findMessageOutput(outputArray);
            JsonNode contentArray = messageNode.path("content");
            if (!contentArray.isArray() || contentArray.isEmpty()) {
                throw new ApplicationException("OpenAI response has empty 'content' array");
            }
            return contentArray.get(0).path("text").asString();
        } catch (ApplicationException applicationException) {
            throw applicationException;
        } catch (Exception exception) {
            throw new ApplicationException("Failed to parse response", exception);
        }
    }

    static long parseInputTokenCount(String json) {
        try {
            JsonNode rootNode = JSON_MAPPER.readTree(json);
            return rootNode.path("input_tokens").asLong();
        } catch (Exception exception) {
            throw new ApplicationException("Failed to parse input token count", exception);
        }
    }

    /**
     * Items of other types, such as reasoning, come before the message in some responses, so the
     * first item cannot be assumed to hold the reply.
     */
    private static JsonNode findMessageOutput(JsonNode outputArray) {
        for (JsonNode outputItem : outputArray) {
            if ("message".equals(outputItem.path("type").asString())) {
                return outputItem;
            }
        }
        throw new ApplicationException("OpenAI response has no 'message' item in 'output' array. Found types: "
            + collectOutputTypes(outputArray));
    }

    /**
     * Joins the item types with commas for the error message, writing "unknown" for items without
     * a type, for example "reasoning, unknown".
     */
    private static String collectOutputTypes(JsonNode outputArray) {
        StringBuilder types = new StringBuilder();
        for (JsonNode outputItem : outputArray) {
            if (!types.isEmpty()) {
                types.append(", ");
            }
            types.append(outputItem.path("type").asString("unknown"));
        }
        return types.toString();
    }

    /**
     * Shared POST for embed, generateResponse and countInputTokens; the raw body is returned as a
     * String for the static parsers.
     */
    private String executeJsonPost(String uri, Map<String, Object> requestPayload) {
        // 3 retries (initial + 3 = 4 total attempts) on retryable errors.
        Retry retrySpecification = Retry.backoff(3, OpenAiClientConfig.INITIAL_BACKOFF_DURATION)
            .maxBackoff(OpenAiClientConfig.MAX_BACKOFF_DURATION)
            .filter(OpenAIErrorClassifier::isRetryable);

        return webClient.post()
            .uri(uri)
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(requestPayload)
            .retrieve()
            .bodyToMono(String.class)
            .retryWhen(retrySpecification)
            .block();
    }

    /**
     * A null or empty id fails because the pattern needs at least one character. "batch_abc123"
     * passes and "../x" throws.
     */
    private static void validateOpenAiId(String id, String paramName) {
        if (id != null && OPENAI_ID_PATTERN.matcher(id).matches()) {
            return;
        }
        throw new IllegalArgumentException("Invalid OpenAI " + paramName + " format: " + id);
    }

    /**
     * All three conditions must hold; a host without a port, or the flag set false, leaves the
     * connection direct.
     */
    private boolean shouldUseProxy(boolean useProxyForConnections, String proxyHost, String proxyPortString) {
        return useProxyForConnections
            && StringUtils.isNotBlank(proxyHost)
            && StringUtils.isNotBlank(proxyPortString);
    }
}
