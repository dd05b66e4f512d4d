/*
 * Plain stand-in of the OpenAI API (irt.ai.openai.base-url): responses, input token counts,
 * embeddings, files, batches and chat completions. No language model can be had here, so every
 * answer is computed from the request: the iFlow documentation from the iFlow XML it is given
 * (IflowDocumentationWriter), embeddings hashed from the words, chat answers that call the tool
 * whose subject the question names or else quote the question.
 */
package standin.openai;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.http.Exchanges;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * The OpenAI stand-in under /v1. Any non-blank bearer API key is accepted. Files and batches are
 * kept in memory; a batch runs its lines one by one in the background and keeps its output file.
 */
public final class OpenAiStandIn {

    private static final int EMBEDDING_DIMENSIONS = 256;
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
    private static final Pattern FILE_PATH = Pattern.compile("/v1/files/([\\w:-]+)(/content)?");
    private static final Pattern BATCH_PATH = Pattern.compile("/v1/batches/([\\w:-]+)(/cancel)?");
    private static final Pattern SCRIPT_CHANGE = Pattern.compile("\\b(add|change|modify|update|fix|replace|remove|rename|refactor|convert|write)\\b",
        Pattern.CASE_INSENSITIVE);

    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> batches = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> callsByResponse = new ConcurrentHashMap<>();
    /**
     * Batches run one after another on this single daemon thread and start as soon as they are
     * created. The completion_window is echoed but never enforced, so a batch here never expires,
     * unlike in the OpenAI API.
     */
    private final ExecutorService batchRunner = Executors.newSingleThreadExecutor(Thread.ofPlatform().daemon().factory());
    private final HttpServer server;

    private OpenAiStandIn(int port) throws IOException {
        server = Exchanges.startServer(port, this::handle);
    }

    /**
     * Starts the OpenAI stand-in on 127.0.0.1:port (0: a free port); its base URL is
     * http://127.0.0.1:port/v1.
     */
    public static OpenAiStandIn start(int port) throws IOException {
        return new OpenAiStandIn(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.substring(7).isBlank()) {
            sendError(exchange, 401, "invalid_api_key", "You didn't provide an API key.");
            return;
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Matcher file = FILE_PATH.matcher(path);
        Matcher batch = BATCH_PATH.matcher(path);
        if ("POST".equals(method) && path.equals("/v1/files")) {
            uploadFile(exchange);
        } else if (file.matches() && ("GET".equals(method) && file.group(2) != null || "DELETE".equals(method) && file.group(2) == null)) {
            fileContentOrDelete(exchange, file.group(1), "DELETE".equals(method));
        } else if ("POST".equals(method) && path.equals("/v1/batches")) {
            createBatch(exchange, Exchanges.JSON.readTree(Exchanges.body(exchange)));
        } else if (batch.matches() && ("GET".equals(method) && batch.group(2) == null || "POST".equals(method) && batch.group(2) != null)) {
            batchStatusOrCancel(exchange, batch.group(1), batch.group(2) != null);
        } else if ("POST".equals(method) && path.startsWith("/v1/")) {
            JsonNode request = Exchanges.JSON.readTree(Exchanges.body(exchange));
            ObjectNode answer = answer(path.substring(3), request);
            if (answer.has("error")) {
                Exchanges.sendJson(exchange, answer.remove("status").asInt(), answer);
            } else {
                Exchanges.sendJson(exchange, 200, answer);
            }
        } else {
            sendError(exchange, 404, "not_found", "Invalid URL (" + method + " " + path + ")");
        }
    }

    /**
     * The answer to a POST of a model endpoint (path below /v1), as the direct call and the batch
     * lines get it; an error object carries its HTTP status in "status".
     */
    private ObjectNode answer(String path, JsonNode request) {
        return switch (path) {
            case "/responses" -> respond(request);
            case "/responses/input_tokens" -> Exchanges.JSON.createObjectNode().put("object", "response.input_tokens")
                .put("input_tokens", countTokens(request.path("input").toString() + request.path("instructions").asString("")));
            case "/embeddings" -> embeddings(request);
            case "/chat/completions" -> chatCompletion(request);
            default -> error(404, "not_found", "Invalid URL (POST /v1" + path + ")");
        };
    }

    /**
     * The instructions and tool_choice fields play no part in the answer. At most one function
     * call is made per response, where a real model may issue several in parallel.
     */
    private ObjectNode respond(JsonNode request) {
        String previousId = request.path("previous_response_id").asString(null);
        if (previousId != null && !callsByResponse.containsKey(previousId)) {
            return error(404, "previous_response_not_found", "Previous response with id '" + previousId + "' not found.");
        }
        JsonNode input = request.path("input");
        ArrayNode output = Exchanges.JSON.createArrayNode();
        Map<String, String> calls = new LinkedHashMap<>();
        if (input.isString()) {
            String text = input.asString();
            int content = text.indexOf(IflowDocumentationWriter.CONTENT_MARKER);
            output.add(message(content >= 0
                ? IflowDocumentationWriter.document(text.substring(content + IflowDocumentationWriter.CONTENT_MARKER.length()))
                : quote(text)));
        } else {
            StringBuilder results = new StringBuilder();
            String question = null;
            for (JsonNode item : input) {
                if ("function_call_output".equals(item.path("type").asString())) {
                    String tool = previousId == null ? null : callsByResponse.get(previousId).get(item.path("call_id").asString());
                    results.append(results.isEmpty() ? "" : "\n").append(tool == null ? "Unknown call" : tool).append(": ")
                        .append(item.path("output").asString());
                } else if ("user".equals(item.path("role").asString())) {
                    question = item.path("content").isString() ? item.path("content").asString() : item.path("content").toString();
                }
            }
            JsonNode tool = question == null ? null : toolNamedBy(question, request.path("tools"));
            if (tool != null) {
                String callId = "call_" + UUID.randomUUID().toString().replace("-", "");
                calls.put(callId, tool.path("name").asString());
                output.add(Exchanges.JSON.createObjectNode().put("type", "function_call").put("id", "fc_" + callId.substring(5))
                    .put("call_id", callId).put("name", tool.path("name").asString()).put("arguments", arguments(tool, question))
                    .put("status", "completed"));
            } else {
                output.add(message(question != null ? quote(question) : "The tools answered:\n" + results));
            }
        }
        String id = "resp_" + UUID.randomUUID().toString().replace("-", "");
        callsByResponse.put(id, calls);
        ObjectNode response = Exchanges.JSON.createObjectNode().put("id", id).put("object", "response")
            .put("created_at", System.currentTimeMillis() / 1000).put("status", "completed").put("model", request.path("model").asString(""));
        response.set("output", output);
        response.putObject("usage").put("input_tokens", countTokens(input.toString())).put("output_tokens", countTokens(output.toString()));
        return response;
    }

    /**
     * The first offered function tool whose subject (its name less the leading verb, e.g. "iflow
     * versions" of list_iflow_versions) the question names; the longest subject wins.
     */
    private static JsonNode toolNamedBy(String question, JsonNode tools) {
        String words = String.join(" ", words(question));
        JsonNode named = null;
        int namedLength = 0;
        for (JsonNode tool : tools) {
            String name = tool.path("name").asString("");
            int verbEnd = name.indexOf('_');
            String subject = verbEnd < 0 ? name : name.substring(verbEnd + 1).replace('_', ' ');
            String singular = subject.endsWith("s") ? subject.substring(0, subject.length() - 1) : subject;
            if ("function".equals(tool.path("type").asString()) && !subject.isEmpty() && subject.length() > namedLength
                && (" " + words + " ").contains(" " + singular)) {
                named = tool;
                namedLength = subject.length();
            }
        }
        return named;
    }

    /**
     * The call's arguments: each required string parameter gets the question.
     */
    private static String arguments(JsonNode tool, String question) {
        ObjectNode arguments = Exchanges.JSON.createObjectNode();
        JsonNode properties = tool.path("parameters").path("properties");
        for (JsonNode required : tool.path("parameters").path("required")) {
            if ("string".equals(properties.path(required.asString()).path("type").asString())) {
                arguments.put(required.asString(), question);
            }
        }
        return arguments.toString();
    }

    /**
     * A chat completion: an apply_script_update call when that tool is offered and the task asks for
     * a change (the script with the task as a comment at its top), else a reply quoting the task.
     */
    private ObjectNode chatCompletion(JsonNode request) {
        JsonNode messages = request.path("messages");
        String task = "";
        for (JsonNode message : messages) {
            if ("user".equals(message.path("role").asString())) {
                task = message.path("content").asString("");
            }
        }
        String instruction = task.contains("Script:") ? task.substring(0, task.indexOf("Script:")).replaceFirst("^\\s*Task:", "").strip() : task.strip();
        String script = task.contains("Script:") ? task.substring(task.indexOf("Script:") + "Script:".length()).strip() : "";
        boolean offered = false;
        for (JsonNode tool : request.path("tools")) {
            offered |= "apply_script_update".equals(tool.path("function").path("name").asString());
        }
        ObjectNode message = Exchanges.JSON.createObjectNode().put("role", "assistant");
        String finishReason = "stop";
        if (offered && SCRIPT_CHANGE.matcher(instruction).find()) {
            String comment = script.startsWith("<") ? "<!-- " + instruction + " -->" : "// " + instruction;
            ObjectNode arguments = Exchanges.JSON.createObjectNode().put("explanation", "Noted the request \"" + instruction + "\" at the top of the script.")
                .put("updated_script", comment + "\n" + script);
            message.putNull("content");
            ObjectNode call = message.putArray("tool_calls").addObject().put("id", "call_" + UUID.randomUUID().toString().replace("-", ""))
                .put("type", "function");
            call.putObject("function").put("name", "apply_script_update").put("arguments", arguments.toString());
            finishReason = "tool_calls";
        } else {
            message.put("content", quote(instruction));
        }
        ObjectNode completion = Exchanges.JSON.createObjectNode().put("id", "chatcmpl-" + UUID.randomUUID().toString().replace("-", ""))
            .put("object", "chat.completion").put("created", System.currentTimeMillis() / 1000).put("model", request.path("model").asString(""));
        completion.putArray("choices").addObject().put("index", 0).put("finish_reason", finishReason).set("message", message);
        return completion;
    }

    /**
     * Each input's vector: its words hashed onto a fixed number of signed dimensions, normalized.
     */
    private static ObjectNode embeddings(JsonNode request) {
        JsonNode input = request.path("input");
        List<String> texts = new ArrayList<>();
        if (input.isArray()) {
            input.forEach(text -> texts.add(text.asString()));
        } else {
            texts.add(input.asString(""));
        }
        ObjectNode answer = Exchanges.JSON.createObjectNode().put("object", "list").put("model", request.path("model").asString(""));
        ArrayNode data = answer.putArray("data");
        int tokens = 0;
        for (int index = 0; index < texts.size(); index++) {
            double[] vector = new double[EMBEDDING_DIMENSIONS];
            List<String> words = words(texts.get(index));
            tokens += words.size();
            for (String word : words) {
                int hash = word.hashCode();
                vector[Math.floorMod(hash, EMBEDDING_DIMENSIONS)] += (hash & 0x10000) == 0 ? 1 : -1;
            }
            double norm = Math.sqrt(Arrays.stream(vector).map(value -> value * value).sum());
            ArrayNode embedding = data.addObject().put("object", "embedding").put("index", index).putArray("embedding");
            for (double value : vector) {
                embedding.add(norm == 0 ? 0 : value / norm);
            }
        }
        answer.putObject("usage").put("prompt_tokens", tokens).put("total_tokens", tokens);
        return answer;
    }

    private void uploadFile(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int boundaryAt = contentType.indexOf("boundary=");
        if (!contentType.startsWith("multipart/form-data") || boundaryAt < 0) {
            sendError(exchange, 400, "invalid_request_error", "Expected a multipart/form-data upload");
            return;
        }
        String boundary = "--" + contentType.substring(boundaryAt + "boundary=".length()).replace("\"", "").split(";")[0];
        String body = new String(Exchanges.body(exchange), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        String filename = null;
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
            if (name.find()) {
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headersEnd));
                if (file.find()) {
                    filename = file.group(1);
                }
                fields.put(name.group(1), part.substring(headersEnd + 4).replaceFirst("\r\n$", ""));
            }
        }
        if (!fields.containsKey("file") || !fields.containsKey("purpose")) {
            sendError(exchange, 400, "invalid_request_error", "The upload needs the fields file and purpose");
            return;
        }
        StoredFile stored = storeFile(filename, fields.get("purpose"), fields.get("file").getBytes(StandardCharsets.ISO_8859_1));
        Exchanges.sendJson(exchange, 200, stored.describe());
    }

    private StoredFile storeFile(String filename, String purpose, byte[] content) {
        StoredFile stored = new StoredFile("file-" + UUID.randomUUID().toString().replace("-", ""), filename, purpose, content,
            System.currentTimeMillis() / 1000);
        files.put(stored.id(), stored);
        return stored;
    }

    private void fileContentOrDelete(HttpExchange exchange, String id, boolean delete) throws IOException {
        StoredFile stored = delete ? files.remove(id) : files.get(id);
        if (stored == null) {
            sendError(exchange, 404, "not_found", "No such File object: " + id);
        } else if (delete) {
            Exchanges.sendJson(exchange, 200, Map.of("id", id, "object", "file", "deleted", true));
        } else {
            Exchanges.send(exchange, 200, "application/octet-stream", stored.content());
        }
    }

    private void createBatch(HttpExchange exchange, JsonNode request) throws IOException {
        StoredFile input = files.get(request.path("input_file_id").asString(""));
        String endpoint = request.path("endpoint").asString("");
        // Any endpoint under /v1/ is accepted when the batch is created. An endpoint that answer()
        // doesn't serve only fails line by line with 404 error lines. The OpenAI API rejects
        // unsupported batch endpoints at creation.
        if (input == null || !endpoint.startsWith("/v1/")) {
            sendError(exchange, 400, "invalid_request_error", input == null
                ? "No such input file: " + request.path("input_file_id").asString("") : "Invalid endpoint: " + endpoint);
            return;
        }
        // The batch starts directly as in_progress and goes straight to completed, failed or
        // cancelled. There are no validating, finalizing or expired states as in the OpenAI API.
        ObjectNode batch = Exchanges.JSON.createObjectNode().put("id", "batch_" + UUID.randomUUID().toString().replace("-", ""))
            .put("object", "batch").put("endpoint", endpoint).put("input_file_id", input.id())
            .put("completion_window", request.path("completion_window").asString("24h")).put("status", "in_progress")
            .put("created_at", System.currentTimeMillis() / 1000).putNull("output_file_id").putNull("error_file_id");
        batch.putObject("request_counts").put("total", 0).put("completed", 0).put("failed", 0);
        batches.put(batch.path("id").asString(), batch);
        ObjectNode created = describe(batch);
        batchRunner.execute(() -> runBatch(batch, input));
        Exchanges.sendJson(exchange, 200, created);
    }

    /**
     * Answers the batch's lines one by one into its output file; a line for another endpoint, or
     * one whose answer is an error, gets an error line. A cancelled batch stops and keeps the
     * lines answered so far.
     */
    private void runBatch(ObjectNode batch, StoredFile input) {
        StringBuilder output = new StringBuilder();
        int completed = 0;
        int failed = 0;
        String endpoint = batch.path("endpoint").asString();
        List<String> lines = new String(input.content(), StandardCharsets.UTF_8).lines().filter(line -> !line.isBlank()).toList();
        for (String line : lines) {
            synchronized (batch) {
                if (!"in_progress".equals(batch.path("status").asString())) {
                    break;
                }
            }
            ObjectNode result = Exchanges.JSON.createObjectNode().put("id", "batch_req_" + UUID.randomUUID().toString().replace("-", ""));
            try {
                JsonNode request = Exchanges.JSON.readTree(line);
                result.put("custom_id", request.path("custom_id").asString(""));
                ObjectNode answer = endpoint.equals(request.path("url").asString())
                    ? answer(endpoint.substring(3), request.path("body"))
                    : error(400, "invalid_request", "The line's url " + request.path("url").asString() + " is not the batch endpoint " + endpoint);
                // Failed lines go into the same output file as the answered ones, and
                // error_file_id stays null. The OpenAI API writes failed requests to a separate
                // error file.
                if (answer.has("error")) {
                    result.putNull("response");
                    result.set("error", answer.path("error"));
                    failed++;
                } else {
                    ObjectNode response = result.putObject("response").put("status_code", 200).put("request_id", UUID.randomUUID().toString());
                    response.set("body", answer);
                    result.putNull("error");
                    completed++;
                }
            } catch (RuntimeException ex) {
                result.putNull("response");
                result.putObject("error").put("code", "invalid_json_line").put("message", String.valueOf(ex.getMessage()));
                failed++;
            }
            output.append(result).append('\n');
        }
        StoredFile outputFile = storeFile(batch.path("id").asString() + "_output.jsonl", "batch_output",
            output.toString().getBytes(StandardCharsets.UTF_8));
        synchronized (batch) {
            if ("in_progress".equals(batch.path("status").asString())) {
                batch.put("status", lines.isEmpty() ? "failed" : "completed").put("completed_at", System.currentTimeMillis() / 1000);
                if (lines.isEmpty()) {
                    batch.putObject("errors").putArray("data").addObject().put("code", "empty_file").put("message", "The input file has no lines");
                }
            } else {
                batch.put("status", "cancelled").put("cancelled_at", System.currentTimeMillis() / 1000);
            }
            batch.put("output_file_id", outputFile.id());
            batch.putObject("request_counts").put("total", lines.size()).put("completed", completed).put("failed", failed);
        }
    }

    private void batchStatusOrCancel(HttpExchange exchange, String id, boolean cancel) throws IOException {
        ObjectNode batch = batches.get(id);
        if (batch == null) {
            sendError(exchange, 404, "not_found", "No such Batch object: " + id);
            return;
        }
        if (cancel) {
            synchronized (batch) {
                if ("in_progress".equals(batch.path("status").asString())) {
                    batch.put("status", "cancelling");
                }
            }
        }
        Exchanges.sendJson(exchange, 200, describe(batch));
    }

    private static ObjectNode describe(ObjectNode batch) {
        synchronized (batch) {
            return batch.deepCopy();
        }
    }

    private static ObjectNode message(String text) {
        ObjectNode message = Exchanges.JSON.createObjectNode().put("type", "message").put("id", "msg_" + UUID.randomUUID().toString().replace("-", ""))
            .put("status", "completed").put("role", "assistant");
        message.putArray("content").addObject().put("type", "output_text").put("text", text).putArray("annotations");
        return message;
    }

    private static String quote(String question) {
        return "No language model answers here; you asked: \"" + question.strip() + "\"";
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        Matcher word = WORD.matcher(text == null ? "" : text.toLowerCase(Locale.ROOT));
        while (word.find()) {
            words.add(word.group());
        }
        return words;
    }

    /**
     * About four characters a token, as the OpenAI tokenizers average on English text.
     */
    private static int countTokens(String text) {
        return (text.length() + 3) / 4;
    }

    private static ObjectNode error(int status, String code, String message) {
        ObjectNode error = Exchanges.JSON.createObjectNode().put("status", status);
        error.putObject("error").put("message", message).put("type", "invalid_request_error").put("code", code);
        return error;
    }

    private static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
        ObjectNode error = error(status, code, message);
        error.remove("status");
        Exchanges.sendJson(exchange, status, error);
    }

    /**
     * An uploaded or batch output file.
     */
    private record StoredFile(String id, String filename, String purpose, byte[] content, long createdAt) {

        private Map<String, Object> describe() {
            Map<String, Object> description = new LinkedHashMap<>();
            description.put("id", id);
            description.put("object", "file");
            description.put("bytes", content.length);
            description.put("created_at", createdAt);
            description.put("filename", filename);
            description.put("purpose", purpose);
            return description;
        }
    }
}
