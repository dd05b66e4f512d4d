package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.CommunicationChannel;

import java.util.List;

/**
 * The CommunicationChannel service of the Integration Directory API (CommunicationChannelInService).
 */
public class CommunicationChannelClient extends DirectoryBaseClient {

    public CommunicationChannelClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory, "CommunicationChannel");
    }

    public ConfigurationObjectModifyOut delete(ConnectionProperties connectionProperties, List<CommunicationChannelID> ids, ChangeListID changeListId) {
        return delete(connectionProperties, "CommunicationChannelID", ids, changeListId);
    }

    public ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties connectionProperties, List<CommunicationChannel> objects, ChangeListID changeListId, boolean createOnly) {
        return saveOrUpdateObjects(connectionProperties, objects, changeListId, createOnly);
    }

    /**
     * The XML of the channel (the version given, else the active one) as the directory returns
     * it.
     */
    public String readByHmi(ConnectionProperties connectionProperties, CommunicationChannelID communicationChannelId, String versionId) {
        String content = "<ReadContext>User</ReadContext>" + toXml("CommunicationChannelID", communicationChannelId)
            + (versionId == null ? "" : "<VersionID>" + versionId + "</VersionID>");
        tools.jackson.databind.JsonNode answer = call(connectionProperties, "CommunicationChannelReadRequest", content);
        return XML_MAPPER.writer().withRootName("CommunicationChannel").writeValueAsString(answer.path("CommunicationChannel"));
    }

    /**
     * Writes the channels (with their module chains) back in a change list of their own, then
     * activates it.
     */
    public void updateChannelsModuleChainThroughHmi(ConnectionProperties connectionProperties, List<CommunicationChannel> communicationChannels) {
        ChangeListClient changeListClient = new ChangeListClient(httpClientsFactory);
        ChangeListID changeListId = changeListClient.create(connectionProperties, "IRT module chain update");
        saveOrUpdateObjects(connectionProperties, communicationChannels, changeListId, false);
        changeListClient.activate(connectionProperties, changeListId);
    }
}
