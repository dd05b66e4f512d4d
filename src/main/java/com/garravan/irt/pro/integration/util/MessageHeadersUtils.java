/*
 * Reads a SOAP envelope into nested maps and copies the sender, receiver and interface from
 * Header/Main into a MessageHeadersDto, trimming each value and turning blank values into null.
 * The processing type is set only when a ReliableMessaging header is present.
 */
package com.garravan.irt.pro.integration.util;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.pro.dto.MessageHeadersDto;

import java.io.IOException;
import java.util.Map;

import tools.jackson.dataformat.xml.XmlMapper;

public class MessageHeadersUtils {

    private static final XmlMapper xmlMapper = new XmlMapper();

    public static MessageHeadersDto parseMessageHeaders(String soapEnvelopString) throws IOException {
        // The root element is dropped by the mapper, so the first key is Header. Header and Main
        // must both exist, or the chained gets below fail.
        Map<String, Map<String, Map<String, Map<String, Object>>>> soapEnvelop = xmlMapper.readValue(soapEnvelopString, Map.class);
        MessageHeadersDto messageHeadersDto = new MessageHeadersDto();
        Map<String, Object> sender = soapEnvelop.get("Header").get("Main").get("Sender");
        // Party carries attributes, so its text sits under the empty key; Service is plain text
        // and is read directly. A Sender without a Party element cannot be read this way.
        String senderParty = sender != null ? (String) ((Map) sender.get("Party")).get("") : null;
        String senderService = sender != null ? (String) sender.get("Service") : null;
        messageHeadersDto.setFrom(
                CommunicationComponentID.builder()
                        .partyID(IrtUtils.trimStringAndReturnNullIfBlank(senderParty))
                        .componentID(IrtUtils.trimStringAndReturnNullIfBlank(senderService))
                        .build()
        );

        Map<String, Object> interfaceMap = soapEnvelop.get("Header").get("Main").get("Interface");
        String interfaceNamespace = interfaceMap != null ? (String) interfaceMap.get("namespace") : null;
        // Interface text is read from the empty key and its namespace from the attribute of the
        // same name.
        String interfaceName = interfaceMap != null ? (String) interfaceMap.get("") : null;
        messageHeadersDto.setInterfaceInfo(
                DesignObjectID.builder()
                        .name(IrtUtils.trimStringAndReturnNullIfBlank(interfaceName))
                        .namespace(IrtUtils.trimStringAndReturnNullIfBlank(interfaceNamespace))
                        .build()
        );

        Map<String, Object> receiver = soapEnvelop.get("Header").get("Main").get("Receiver");
        String receiverParty = receiver != null ? (String) ((Map) receiver.get("Party")).get("") : null;
        String receiverService = receiver != null ? (String) receiver.get("Service") : null;
        messageHeadersDto.setTo(
                CommunicationComponentID.builder()
                        .partyID(IrtUtils.trimStringAndReturnNullIfBlank(receiverParty))
                        .componentID(IrtUtils.trimStringAndReturnNullIfBlank(receiverService))
                        .build()
        );

        // Without a ReliableMessaging header the processing type stays unset. If QualityOfService
        // is missing, String.valueOf passes the text "null" to fromTitle.
        if (soapEnvelop.get("Header").get("ReliableMessaging") != null) {
            String qualityOfService = String.valueOf(soapEnvelop.get("Header").get("ReliableMessaging").get("QualityOfService"));
            messageHeadersDto.setProcessingType(ProcessingType.fromTitle(qualityOfService));
        }


        return messageHeadersDto;
    }

}
