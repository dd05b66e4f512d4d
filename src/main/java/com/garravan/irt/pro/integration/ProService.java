package com.garravan.irt.pro.integration;

import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;

/**
 * Base of the services that change PI/PO Integration Directory objects: the Directory API
 * clients of the configuration objects and of the change lists the changes are made in.
 */
public abstract class ProService {

    protected final IntegratedConfigurationClient integratedConfigurationClient;
    protected final IntegratedConfiguration750Client integratedConfiguration750Client;
    protected final SenderAgreementClient senderAgreementClient;
    protected final ReceiverAgreementClient receiverAgreementClient;
    protected final CommunicationChannelClient communicationChannelClient;
    protected final BusinessComponentClient businessComponentClient;
    protected final ChangeListClient changeListClient;

    protected ProService(IntegratedConfigurationClient integratedConfigurationClient,
                         IntegratedConfiguration750Client integratedConfiguration750Client,
                         SenderAgreementClient senderAgreementClient,
                         ReceiverAgreementClient receiverAgreementClient,
                         CommunicationChannelClient communicationChannelClient,
                         BusinessComponentClient businessComponentClient,
                         ChangeListClient changeListClient) {
        this.integratedConfigurationClient = integratedConfigurationClient;
        this.integratedConfiguration750Client = integratedConfiguration750Client;
        this.senderAgreementClient = senderAgreementClient;
        this.receiverAgreementClient = receiverAgreementClient;
        this.communicationChannelClient = communicationChannelClient;
        this.businessComponentClient = businessComponentClient;
        this.changeListClient = changeListClient;
    }
}
