package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ReceiverDetermination;

import java.util.List;

/**
 * The ReceiverDetermination service of the Integration Directory API (ReceiverDeterminationInService).
 */
public class ReceiverDeterminationClient extends DirectoryBaseClient {

    public ReceiverDeterminationClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory, "ReceiverDetermination");
    }

    public List<ReceiverDetermination> read(ConnectionProperties connectionProperties, List<MessageHeaderID> ids) {
        return read(connectionProperties, "ReceiverDeterminationID", ids, ReceiverDetermination.class);
    }
}
