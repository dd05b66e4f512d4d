/*
 * Holds the shared dependencies for transport services that work with integration directory
 * objects, as an abstract base on top of AbstractTransportService. Its constructor hands the
 * mappers, DAOs, landscape service, JSON mapper and transport configuration service to the parent.
 * It then stores the directory clients, change list helpers, XML marshaller, projection and
 * scenario services, and the per-object-kind source state processors in final fields. The class
 * has no behaviour of its own: subclasses read these protected fields directly, and nothing is
 * shared between instances beyond the injected objects themselves.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi;

import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.BusinessSystemClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.CommunicationPartyClient;
import com.garravan.integration.directory.ConfigurationScenarioClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.transport.AbstractTransportService;
import com.garravan.irt.devops.transport.pro.ConfigurationScenarioTransportService;
import com.garravan.irt.devops.transport.pro.ReceiversAndInterfacesProjectionService;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProChannelSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProComponentSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProIcoSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProPartySourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProReceiverAgreementSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProScenarioSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProSenderAgreementSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProSystemSourceObjectStateProcessor;
import com.garravan.irt.pro.ejbclient.ChangeListMgmtBeanClient;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;

import lombok.extern.slf4j.Slf4j;

import org.springframework.oxm.jaxb.Jaxb2Marshaller;

import tools.jackson.databind.ObjectMapper;

/**
 * The class is package-private and abstract, so only subclasses in this package can extend it, and
 * they must call the single protected constructor. Lombok's Slf4j generates a private static
 * logger, which is visible to this class only, not to subclasses.
 */
@Slf4j
abstract class AbstractProTransportService extends AbstractTransportService {

    /**
     * The directory clients are kept as one field per object kind: party, channel, component,
     * system, integrated configuration, scenario, sender agreement, receiver agreement and change
     * list. Subclasses pick the client that matches the object being transported.
     */
    protected final CommunicationPartyClient communicationPartyClient;
    protected final CommunicationChannelClient communicationChannelClient;
    protected final BusinessComponentClient businessComponentClient;
    protected final BusinessSystemClient businessSystemClient;
    protected final IntegratedConfigurationClient integratedConfigurationClient;
    /**
     * Both integrated configuration clients are held side by side, and neither replaces the other.
     * A subclass decides which one to call for a given object.
     */
    protected final IntegratedConfiguration750Client integratedConfiguration750Client;
    protected final ConfigurationScenarioClient configurationScenarioClient;
    protected final SenderAgreementClient senderAgreementClient;
    protected final ReceiverAgreementClient receiverAgreementClient;
    protected final ChangeListClient changeListClient;
    /**
     * There are three change list collaborators: the directory ChangeListClient above, this bean
     * client, and ChangeListManager. All are stored as given, so which one drives a change list is
     * decided entirely in subclass code.
     */
    protected final ChangeListMgmtBeanClient changeListMgmtBeanClient;
    protected final ProSimpleQueryClient proSimpleQueryClient;
    protected final ChangeListManager changeListManager;
    /**
     * Spring's Jaxb2Marshaller converts between JAXB-bound objects and XML. Storing the injected
     * instance means subclasses share one configured marshaller for directory payloads.
     */
    protected final Jaxb2Marshaller integrationDirectoryMarshaller;
    protected final ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService;
    protected final ConfigurationScenarioTransportService configurationScenarioTransportService;
    /**
     * Eight source object state processors follow, one for each directory object kind that also
     * has a client above. Adding a new object kind means adding a parameter, a field and an
     * assignment in matching places.
     */
    protected final ProPartySourceObjectStateProcessor proPartySourceObjectStateProcessor;
    protected final ProComponentSourceObjectStateProcessor proComponentSourceObjectStateProcessor;
    protected final ProSystemSourceObjectStateProcessor proSystemSourceObjectStateProcessor;
    protected final ProChannelSourceObjectStateProcessor proChannelSourceObjectStateProcessor;
    protected final ProIcoSourceObjectStateProcessor proIcoSourceObjectStateProcessor;
    protected final ProSenderAgreementSourceObjectStateProcessor proSenderAgreementSourceObjectStateProcessor;
    protected final ProReceiverAgreementSourceObjectStateProcessor proReceiverAgreementSourceObjectStateProcessor;
    protected final ProScenarioSourceObjectStateProcessor proScenarioSourceObjectStateProcessor;

    /**
     * The constructor takes 37 parameters, and every one has a distinct type. Swapping two
     * arguments in a subclass's call therefore fails to compile instead of silently wiring the
     * wrong bean. None of the parameters is null-checked, so a missing dependency surfaces only
     * when a subclass first uses that field.
     */
    protected AbstractProTransportService(
        TrackedObjectsMapper trackedObjectsMapper,
        TransportConfigurationMapper transportConfigurationMapper,
        LandscapeService landscapeService,
        BlobStoreEntryMapper blobStoreEntryMapper,
        AgentMapper agentMapper,
        TicketMapper ticketMapper,
        TransportDao transportDao,
        TicketDao ticketDao,
        BlobStoreEntryDao blobStoreEntryDao,
        AgentDao agentDao,
        ChangeListMgmtBeanClient changeListMgmtBeanClient,
        CommunicationChannelClient communicationChannelClient,
        CommunicationPartyClient communicationPartyClient,
        BusinessComponentClient businessComponentClient,
        BusinessSystemClient businessSystemClient,
        ProSimpleQueryClient proSimpleQueryClient,
        ChangeListManager changeListManager,
        IntegratedConfiguration750Client integratedConfiguration750Client,
        IntegratedConfigurationClient integratedConfigurationClient,
        ConfigurationScenarioClient configurationScenarioClient,
        SenderAgreementClient senderAgreementClient,
        ReceiverAgreementClient receiverAgreementClient,
        ChangeListClient changeListClient,
        ObjectMapper jsonObjectMapper,
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        TrackedObjectDao trackedObjectDao,
        Jaxb2Marshaller integrationDirectoryMarshaller,
        ReceiversAndInterfacesProjectionService receiversAndInterfacesProjectionService,
        ConfigurationScenarioTransportService configurationScenarioTransportService,
        ProPartySourceObjectStateProcessor proPartySourceObjectStateProcessor,
        ProComponentSourceObjectStateProcessor proComponentSourceObjectStateProcessor,
        ProSystemSourceObjectStateProcessor proSystemSourceObjectStateProcessor,
        ProChannelSourceObjectStateProcessor proChannelSourceObjectStateProcessor,
        ProIcoSourceObjectStateProcessor proIcoSourceObjectStateProcessor,
        ProSenderAgreementSourceObjectStateProcessor proSenderAgreementSourceObjectStateProcessor,
        ProReceiverAgreementSourceObjectStateProcessor proReceiverAgreementSourceObjectStateProcessor,
        ProScenarioSourceObjectStateProcessor proScenarioSourceObjectStateProcessor
    ) {
        // Java requires the parent constructor call to come first. The thirteen common arguments
        // go to it in the parent's own order, which differs from the order they arrive in here.
        // When the parent's signature changes, this call and each subclass's argument list must
        // change with it.
        super(ticketMapper, trackedObjectsMapper, blobStoreEntryMapper, transportConfigurationMapper, agentMapper, landscapeService, jsonObjectMapper, trackedObjectDao, transportDao, ticketDao, blobStoreEntryDao, transportConfigurationSimpleService, agentDao);
        // Each assignment fills one final field exactly once. The compiler rejects the constructor
        // if any of the 24 fields is left unassigned, so removing a parameter also means removing
        // its field.
        this.changeListMgmtBeanClient = changeListMgmtBeanClient;
        this.communicationChannelClient = communicationChannelClient;
        this.communicationPartyClient = communicationPartyClient;
        this.businessComponentClient = businessComponentClient;
        this.businessSystemClient = businessSystemClient;
        this.integratedConfiguration750Client = integratedConfiguration750Client;
        this.integratedConfigurationClient = integratedConfigurationClient;
        this.configurationScenarioClient = configurationScenarioClient;
        this.proSimpleQueryClient = proSimpleQueryClient;
        this.senderAgreementClient = senderAgreementClient;
        this.receiverAgreementClient = receiverAgreementClient;
        this.changeListClient = changeListClient;
        this.changeListManager = changeListManager;
        this.integrationDirectoryMarshaller = integrationDirectoryMarshaller;
        this.receiversAndInterfacesProjectionService = receiversAndInterfacesProjectionService;
        this.configurationScenarioTransportService = configurationScenarioTransportService;

        // The processor fields are assigned after the clients and services, but no field depends
        // on another at construction time, so the order of these assignments has no effect on
        // behaviour.
        this.proPartySourceObjectStateProcessor = proPartySourceObjectStateProcessor;
        this.proComponentSourceObjectStateProcessor = proComponentSourceObjectStateProcessor;
        this.proSystemSourceObjectStateProcessor = proSystemSourceObjectStateProcessor;
        this.proChannelSourceObjectStateProcessor = proChannelSourceObjectStateProcessor;
        this.proIcoSourceObjectStateProcessor = proIcoSourceObjectStateProcessor;
        this.proSenderAgreementSourceObjectStateProcessor = proSenderAgreementSourceObjectStateProcessor;
        this.proReceiverAgreementSourceObjectStateProcessor = proReceiverAgreementSourceObjectStateProcessor;
        this.proScenarioSourceObjectStateProcessor = proScenarioSourceObjectStateProcessor;
    }
}
