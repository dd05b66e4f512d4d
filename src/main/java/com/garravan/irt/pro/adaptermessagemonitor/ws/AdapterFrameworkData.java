package com.garravan.irt.pro.adaptermessagemonitor.ws;

import jakarta.xml.bind.JAXBElement;

import lombok.Data;

/**
 * One message of the adapter framework message monitor (AdapterFrameworkData of the
 * AdapterMessageMonitoringVi service); the optional fields are nillable elements.
 */
@Data
public class AdapterFrameworkData {

    private JAXBElement<String> messageID;
    private JAXBElement<String> messageKey;
    private JAXBElement<String> referenceID;
    private JAXBElement<String> parentID;
    private JAXBElement<String> status;
    private JAXBElement<String> qualityOfService;
    /**
     * OUTBOUND for the message the sender adapter passed on, INBOUND for a message to a receiver.
     */
    private JAXBElement<String> direction;
    /**
     * The name of the message's interface (the name of its interface element).
     */
    private JAXBElement<String> interfaceName;
}
