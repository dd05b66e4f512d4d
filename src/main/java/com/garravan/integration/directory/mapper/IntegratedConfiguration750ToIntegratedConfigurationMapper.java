package com.garravan.integration.directory.mapper;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.CommunicationPartnerExtractor;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;

/**
 * Converts between the integrated configuration of the classic service and the 7.5 one.
 */
public final class IntegratedConfiguration750ToIntegratedConfigurationMapper {

    private IntegratedConfiguration750ToIntegratedConfigurationMapper() {
    }

    /**
     * The party and component a receiver rule names, as a component id; null stays null.
     */
    public static CommunicationComponentID communicationPartnerExtractorToCommunicationComponentId(CommunicationPartnerExtractor extractor) {
        if (extractor == null) {
            return null;
        }
        CommunicationComponentID componentId = new CommunicationComponentID();
        componentId.setPartyID(extractor.getPartyID());
        componentId.setComponentID(extractor.getComponentID());
        componentId.setCommunicationParty(extractor.getCommunicationParty());
        componentId.setCommunicationComponent(extractor.getCommunicationComponent());
        return componentId;
    }

    /**
     * The 7.5 form of a classic integrated configuration: key, inbound processing and receiver
     * interfaces carried over.
     */
    public static IntegratedConfiguration750 integratedConfigurationToIntegratedConfiguration750(IntegratedConfiguration integratedConfiguration) {
        if (integratedConfiguration == null) {
            return null;
        }
        IntegratedConfiguration750 result = new IntegratedConfiguration750();
        result.setIntegratedConfigurationID(integratedConfiguration.getIntegratedConfigurationID());
        result.setInboundProcessing(integratedConfiguration.getInboundProcessing());
        result.setReceiverInterfaces(integratedConfiguration.getReceiverInterfaces());
        return result;
    }
}
