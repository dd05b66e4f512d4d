package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.MessageHeaderID;

import java.util.List;

/**
 * The IntegratedConfiguration service of the Integration Directory API (IntegratedConfigurationInService).
 */
public class IntegratedConfigurationClient extends DirectoryBaseClient {

    public IntegratedConfigurationClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory, "IntegratedConfiguration");
    }

    public List<IntegratedConfiguration> read(ConnectionProperties connectionProperties, List<MessageHeaderID> ids) {
        return read(connectionProperties, "IntegratedConfigurationID", ids, IntegratedConfiguration.class);
    }

    public ConfigurationObjectModifyOut delete(ConnectionProperties connectionProperties, List<MessageHeaderID> ids, ChangeListID changeListId) {
        return delete(connectionProperties, "IntegratedConfigurationID", ids, changeListId);
    }

    public ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties connectionProperties, List<IntegratedConfiguration> objects, ChangeListID changeListId, boolean createOnly) {
        return saveOrUpdateObjects(connectionProperties, objects, changeListId, createOnly);
    }
}
