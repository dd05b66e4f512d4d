package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.InterfaceDetermination;
import com.garravan.integration.directory.dto.MessageHeaderID;

import java.util.List;

/**
 * The InterfaceDetermination service of the Integration Directory API (InterfaceDeterminationInService).
 */
public class InterfaceDeterminationClient extends DirectoryBaseClient {

    public InterfaceDeterminationClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory, "InterfaceDetermination");
    }

    public List<InterfaceDetermination> read(ConnectionProperties connectionProperties, List<MessageHeaderID> ids) {
        return read(connectionProperties, "InterfaceDeterminationID", ids, InterfaceDetermination.class);
    }
}
