package com.garravan.integration.directory;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.SenderAgreement;

import java.util.List;

/**
 * The SenderAgreement service of the Integration Directory API (SenderAgreementInService).
 */
public class SenderAgreementClient extends DirectoryBaseClient {

    public SenderAgreementClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory, "SenderAgreement");
    }

    public ConfigurationObjectModifyOut delete(ConnectionProperties connectionProperties, List<MessageHeaderID> ids, ChangeListID changeListId) {
        return delete(connectionProperties, "SenderAgreementID", ids, changeListId);
    }

    public ConfigurationObjectModifyOut saveOrUpdate(ConnectionProperties connectionProperties, List<SenderAgreement> objects, ChangeListID changeListId, boolean createOnly) {
        return saveOrUpdateObjects(connectionProperties, objects, changeListId, createOnly);
    }

    /**
     * The sender agreements with the ids; empty when there are none.
     */
    public List<SenderAgreement> read(ConnectionProperties connectionProperties, List<MessageHeaderID> ids) {
        return read(connectionProperties, "SenderAgreementID", ids, SenderAgreement.class);
    }
}
