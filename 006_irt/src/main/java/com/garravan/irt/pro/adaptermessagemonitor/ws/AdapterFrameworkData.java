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
}
