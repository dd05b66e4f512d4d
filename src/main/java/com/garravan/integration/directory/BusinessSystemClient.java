package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.BusinessSystem;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;

import java.util.List;

/**
 * The BusinessSystem service of the Integration Directory API (BusinessSystemInService).
 */
public class BusinessSystemClient extends DirectoryBaseClient {

    public BusinessSystemClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory, "BusinessSystem");
    }

    public List<BusinessSystem> read(ConnectionProperties connectionProperties, List<CommunicationComponentID> ids) {
        return read(connectionProperties, "CommunicationComponentID", ids, BusinessSystem.class);
    }

    public ConfigurationObjectModifyOut delete(ConnectionProperties connectionProperties, List<CommunicationComponentID> ids, ChangeListID changeListId) {
        return delete(connectionProperties, "CommunicationComponentID", ids, changeListId);
    }

    public ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties connectionProperties, List<BusinessSystem> objects, ChangeListID changeListId, boolean createOnly) {
        return saveOrUpdateObjects(connectionProperties, objects, changeListId, createOnly);
    }
}
