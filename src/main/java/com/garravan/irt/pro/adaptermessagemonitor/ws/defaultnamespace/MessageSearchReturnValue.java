package com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace;

import com.garravan.irt.pro.adaptermessagemonitor.ws.ArrayOfAdapterFrameworkData;

import jakarta.xml.bind.JAXBElement;

import lombok.Data;

/**
 * Answer of a message search of the adapter message monitor: the messages found and whether the
 * result was cut at the maximum count.
 */
@Data
public class MessageSearchReturnValue {

    private JAXBElement<ArrayOfAdapterFrameworkData> list;
    private Boolean warning;
}
