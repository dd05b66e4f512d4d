package com.garravan.integration.directory.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import tools.jackson.databind.JsonNode;

/**
 * The answer of a create, change or delete of the Directory API: the ids of the changed objects
 * and the log messages.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConfigurationObjectModifyOut {

    private JsonNode objectModifyID;
    private JsonNode logMessageCollection;

    /**
     * The texts of the log messages (severity and message).
     */
    public List<String> getMessages() {
        List<String> messages = new ArrayList<>();
        if (logMessageCollection != null) {
            logMessageCollection.findValues("LogMessage").forEach(node -> (node.isArray() ? node.values() : List.of(node)).forEach(message ->
                messages.add(message.path("SeverityCode").asString("") + " " + message.path("Message").path("").asString(message.path("Message").asString("")))));
        }
        return messages;
    }

    public boolean hasErrors() {
        return getMessages().stream().anyMatch(message -> message.startsWith("3") || message.toLowerCase().startsWith("error"));
    }
}
