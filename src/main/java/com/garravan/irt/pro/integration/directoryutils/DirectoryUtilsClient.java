package com.garravan.irt.pro.integration.directoryutils;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.DirectoryBaseClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

import tools.jackson.databind.JsonNode;

/**
 * Queries of the Integration Directory API that the object clients don't offer: the open change
 * lists of a user (ChangeListInService, query operation).
 */
public class DirectoryUtilsClient extends DirectoryBaseClient {

    public DirectoryUtilsClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory, "ChangeList");
    }

    /**
     * Ids of the change lists that the connection's user created and has not activated yet.
     */
    public List<String> queryOpenChangeListsByCreator(ConnectionProperties connectionProperties) {
        JsonNode answer = call(connectionProperties, "ChangeListQueryRequest",
            "<CreatedByUserAccountID>" + StringEscapeUtils.escapeXml10(connectionProperties.getUsername()) + "</CreatedByUserAccountID>"
                + "<Status>Open</Status>");
        List<String> changeListIds = new ArrayList<>();
        JsonNode ids = answer.path("ChangeListID");
        if (ids.isArray()) {
            ids.forEach(id -> changeListIds.add(id.asString()));
        } else if (!ids.isMissingNode() && !ids.isNull()) {
            changeListIds.add(ids.asString());
        }
        return changeListIds;
    }
}
