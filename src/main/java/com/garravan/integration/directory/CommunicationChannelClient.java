package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.oxm.jaxb.Jaxb2Marshaller;

import tools.jackson.databind.JsonNode;

/**
 * The CommunicationChannel service of the Integration Directory API (CommunicationChannelInService).
 */
public class CommunicationChannelClient extends DirectoryBaseClient {

    private final Jaxb2Marshaller integrationDirectoryMarshaller;

    /**
     * The marshaller is the one of the Integration Directory objects, which writes the channels
     * readByHmi returns.
     */
    public CommunicationChannelClient(HttpClientsFactory httpClientsFactory, Jaxb2Marshaller integrationDirectoryMarshaller) {
        super(httpClientsFactory, "CommunicationChannel");
        this.integrationDirectoryMarshaller = integrationDirectoryMarshaller;
    }

    public ConfigurationObjectModifyOut delete(ConnectionProperties connectionProperties, List<CommunicationChannelID> ids, ChangeListID changeListId) {
        return delete(connectionProperties, "CommunicationChannelID", ids, changeListId);
    }

    public ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties connectionProperties, List<CommunicationChannel> objects, ChangeListID changeListId, boolean createOnly) {
        return saveOrUpdateObjects(connectionProperties, objects, changeListId, createOnly);
    }

    /**
     * The XML of the channel (the version given, else the active one) as the directory returns
     * it, written as IntegrationDirectoryUtils.deserializeCommunicationChannel reads it.
     */
    public String readByHmi(ConnectionProperties connectionProperties, CommunicationChannelID communicationChannelId, String versionId) {
        String content = "<ReadContext>User</ReadContext>" + toXml("CommunicationChannelID", communicationChannelId)
            + (versionId == null ? "" : "<VersionID>" + versionId + "</VersionID>");
        JsonNode answer = call(connectionProperties, "CommunicationChannelReadRequest", content);
        CommunicationChannel channel = readList(answer, "CommunicationChannel", CommunicationChannel.class).stream().findFirst().orElseThrow(() ->
            new DirectoryOperationException("Communication channel " + communicationChannelId + " (version " + versionId + ") not found", List.of(), answer));
        return new String(IntegrationDirectoryUtils.serializeDirectoryObject(channel, integrationDirectoryMarshaller), StandardCharsets.UTF_8);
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
