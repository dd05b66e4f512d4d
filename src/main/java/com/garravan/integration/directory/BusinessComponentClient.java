package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.BusinessComponent;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;

import java.util.List;

/**
 * The BusinessComponent service of the Integration Directory API (BusinessComponentInService).
 */
public class BusinessComponentClient extends DirectoryBaseClient {

    public BusinessComponentClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory, "BusinessComponent");
    }

    public List<BusinessComponent> read(ConnectionProperties connectionProperties, List<CommunicationComponentID> ids) {
        return read(connectionProperties, "CommunicationComponentID", ids, BusinessComponent.class);
    }

    public ConfigurationObjectModifyOut delete(ConnectionProperties connectionProperties, List<CommunicationComponentID> ids, ChangeListID changeListId) {
        return delete(connectionProperties, "CommunicationComponentID", ids, changeListId);
    }

    public ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties connectionProperties, List<BusinessComponent> objects, ChangeListID changeListId, boolean createOnly) {
        return saveOrUpdateObjects(connectionProperties, objects, changeListId, createOnly);
    }
}
