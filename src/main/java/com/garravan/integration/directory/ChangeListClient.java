package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.ChangeListGetObjectIdentifiersOut;
import com.garravan.integration.directory.dto.ChangeListID;

import org.apache.commons.text.StringEscapeUtils;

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
    public ChangeListID create(ConnectionProperties connectionProperties, String name) {
        JsonNode answer = call(connectionProperties, "ChangeListCreateRequest",
            "<ChangeList><Name>" + StringEscapeUtils.escapeXml10(name) + "</Name></ChangeList>");
        return new ChangeListID(text(answer, "ChangeListID"));
    }

    public void activate(ConnectionProperties connectionProperties, ChangeListID changeListId) {
        call(connectionProperties, "ChangeListActivateRequest", "<ChangeListID>" + changeListId.getChangeListID() + "</ChangeListID>");
    }

    public void revert(ConnectionProperties connectionProperties, ChangeListID changeListId) {
        call(connectionProperties, "ChangeListRevertRequest", "<ChangeListID>" + changeListId.getChangeListID() + "</ChangeListID>");
    }

    public ChangeListGetObjectIdentifiersOut getObjectIdentifiers(ConnectionProperties connectionProperties, String changeListId) {
        JsonNode answer = call(connectionProperties, "ChangeListGetObjectIdentifiersRequest", "<ChangeListID>" + changeListId + "</ChangeListID>");
        return XML_MAPPER.convertValue(answer, ChangeListGetObjectIdentifiersOut.class);
    }
}
