package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ReceiverAgreement;

import java.util.List;

/**
 * The ReceiverAgreement service of the Integration Directory API (ReceiverAgreementInService).
 */
public class ReceiverAgreementClient extends DirectoryBaseClient {

    public ReceiverAgreementClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory, "ReceiverAgreement");
    }

    public ConfigurationObjectModifyOut delete(ConnectionProperties connectionProperties, List<MessageHeaderID> ids, ChangeListID changeListId) {
        return delete(connectionProperties, "ReceiverAgreementID", ids, changeListId);
    }

    public ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties connectionProperties, List<ReceiverAgreement> objects, ChangeListID changeListId, boolean createOnly) {
        return saveOrUpdateObjects(connectionProperties, objects, changeListId, createOnly);
    }
}
