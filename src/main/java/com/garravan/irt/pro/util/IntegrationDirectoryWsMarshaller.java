package com.garravan.irt.pro.util;

import com.garravan.integration.directory.dto.BusinessComponent;
import com.garravan.integration.directory.dto.BusinessSystem;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationParty;
import com.garravan.integration.directory.dto.ConfigurationScenario;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ReceiverAgreement;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.dto.Receivers;
import com.garravan.integration.directory.dto.Receivers750;
import com.garravan.integration.directory.dto.SenderAgreement;

import jakarta.xml.bind.Marshaller;

import java.util.Map;

import org.springframework.oxm.jaxb.Jaxb2Marshaller;

/**
 * JAXB marshaller bound to the Integration Directory web service objects that are stored as
 * tracked object payloads; the JAXB context is built on first use.
 */
public class IntegrationDirectoryWsMarshaller extends Jaxb2Marshaller {

    public IntegrationDirectoryWsMarshaller() {
        setClassesToBeBound(
            BusinessComponent.class,
            BusinessSystem.class,
            CommunicationChannel.class,
            CommunicationParty.class,
            ConfigurationScenario.class,
            IntegratedConfiguration.class,
            IntegratedConfiguration750.class,
            IntegratedConfigurationReceiverInterfaceRule.class,
            OutboundProcessing.class,
            ReceiverAgreement.class,
            ReceiverInterfaces.class,
            Receivers.class,
            Receivers750.class,
            SenderAgreement.class
        );
        setMarshallerProperties(Map.of(Marshaller.JAXB_ENCODING, "UTF-8"));
    }
}
