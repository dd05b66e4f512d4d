package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.MessageHeaderID;

import java.util.List;

/**
 * The IntegratedConfiguration750 service of the Integration Directory API (IntegratedConfiguration750InService).
 */
public class IntegratedConfiguration750Client extends DirectoryBaseClient {

    public IntegratedConfiguration750Client(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory, "IntegratedConfiguration750");
    }

    public ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties connectionProperties, List<IntegratedConfiguration750> objects, ChangeListID changeListId, boolean createOnly) {
        return saveOrUpdateObjects(connectionProperties, objects, changeListId, createOnly);
    }

    /**
     * Whether the system offers the 7.5 service (PI/PO 7.5 and later): a read of nothing answers.
     */
    public boolean isServiceAvailable(ConnectionProperties connectionProperties) {
        try {
            read(connectionProperties, "IntegratedConfigurationID", List.of(), IntegratedConfiguration750.class);
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }
}
