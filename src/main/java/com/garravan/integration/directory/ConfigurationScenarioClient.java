package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.ConfigurationScenario;

import java.util.List;

/**
 * The ConfigurationScenario service of the Integration Directory API (ConfigurationScenarioInService).
 */
public class ConfigurationScenarioClient extends DirectoryBaseClient {

    public ConfigurationScenarioClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory, "ConfigurationScenario");
    }

    public ConfigurationObjectModifyOut delete(ConnectionProperties connectionProperties, List<String> ids, ChangeListID changeListId) {
        return delete(connectionProperties, "ConfigurationScenarioID", ids, changeListId);
    }

    public ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties connectionProperties, List<ConfigurationScenario> objects, ChangeListID changeListId, boolean createOnly) {
        return saveOrUpdateObjects(connectionProperties, objects, changeListId, createOnly);
    }
}
