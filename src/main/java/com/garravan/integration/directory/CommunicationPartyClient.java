package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationParty;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;

import java.util.List;

/**
 * The CommunicationParty service of the Integration Directory API (CommunicationPartyInService).
 */
public class CommunicationPartyClient extends DirectoryBaseClient {

    public CommunicationPartyClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory, "CommunicationParty");
    }

    public List<CommunicationParty> read(ConnectionProperties connectionProperties, List<String> ids) {
        return read(connectionProperties, "PartyID", ids, CommunicationParty.class);
    }

    public ConfigurationObjectModifyOut delete(ConnectionProperties connectionProperties, List<String> ids, ChangeListID changeListId) {
        return delete(connectionProperties, "PartyID", ids, changeListId);
    }

    public ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties connectionProperties, List<CommunicationParty> objects, ChangeListID changeListId, boolean createOnly) {
        return saveOrUpdateObjects(connectionProperties, objects, changeListId, createOnly);
    }
}
