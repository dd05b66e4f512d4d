package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.ChangeListGetObjectIdentifiersOut;

import tools.jackson.databind.JsonNode;

/**
 * Change lists of the Integration Directory API (ChangeListInService): create, activate, revert
 * and list their objects.
 */
public class ChangeListClient extends DirectoryBaseClient {

    public ChangeListClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory, "ChangeList");
    }

    /**
     * Creates a change list with the given name and returns its id.
     */
    public String create(ConnectionProperties connectionProperties, String name) {
        JsonNode answer = call(connectionProperties, "ChangeListCreateRequest",
            "<ChangeList><Name>" + org.apache.commons.text.StringEscapeUtils.escapeXml10(name) + "</Name></ChangeList>");
        return text(answer, "ChangeListID");
    }

    public void activate(ConnectionProperties connectionProperties, String changeListId) {
        call(connectionProperties, "ChangeListActivateRequest", "<ChangeListID>" + changeListId + "</ChangeListID>");
    }

    public void revert(ConnectionProperties connectionProperties, String changeListId) {
        call(connectionProperties, "ChangeListRevertRequest", "<ChangeListID>" + changeListId + "</ChangeListID>");
    }

    public ChangeListGetObjectIdentifiersOut getObjectIdentifiers(ConnectionProperties connectionProperties, String changeListId) {
        JsonNode answer = call(connectionProperties, "ChangeListGetObjectIdentifiersRequest", "<ChangeListID>" + changeListId + "</ChangeListID>");
        return XML_MAPPER.convertValue(answer, ChangeListGetObjectIdentifiersOut.class);
    }
}
