package com.garravan.irt.testing.rest.publicapi.v1.dto.message;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.Message;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

/**
 * Maps messages to the public API V1 DTOs; MapStruct generates the implementation.
 */
@Mapper
public interface MessageStructMapperV1 {

    MessageStructMapperV1 INSTANCE = Mappers.getMapper(MessageStructMapperV1.class);

    @Mappings({
        @Mapping(target = "sourceSystemPlatform", source = "deserializedAdditionalData.sourceSystemPlatform"),
        @Mapping(target = "externalId", source = "deserializedAdditionalData.externalId"),
        @Mapping(target = "message", source = "deserializedAdditionalData.message"),
        @Mapping(target = "partner", source = "deserializedAdditionalData.partner"),
        @Mapping(target = "contentType", source = "deserializedAdditionalData.contentType"),
        @Mapping(target = "refToMessageId", source = "deserializedAdditionalData.refToMessageId"),
        @Mapping(target = "correlationId", source = "deserializedAdditionalData.correlationId"),
        @Mapping(target = "from", source = "deserializedAdditionalData.from"),
        @Mapping(target = "to", source = "deserializedAdditionalData.to"),
        @Mapping(target = "interfaceInfo", source = "deserializedAdditionalData.interfaceInfo"),
        @Mapping(target = "serializedDynamicConfiguration", source = "deserializedAdditionalData.serializedDynamicConfiguration"),
        @Mapping(target = "modelStepId", source = "deserializedAdditionalData.modelStepId"),
        @Mapping(target = "childCount", source = "deserializedAdditionalData.childCount"),
        @Mapping(target = "branchId", source = "deserializedAdditionalData.branchId"),
        @Mapping(target = "activity", source = "deserializedAdditionalData.activity"),
        @Mapping(target = "iflowTechnicalName", source = "deserializedAdditionalData.iflowTechnicalName"),
        @Mapping(target = "serializedTraceMessageProperties", source = "deserializedAdditionalData.serializedTraceMessageProperties")
    })
    MessageV1 messageToMessageV1(Message message);

    List<MessageV1> messageListToMessageV1List(List<Message> messages);

    CommunicationComponentIDV1 communicationComponentIDToCommunicationComponentIDV1(CommunicationComponentID communicationComponentID);

    DesignObjectIDV1 designObjectIDToDesignObjectIDV1(DesignObjectID designObjectID);
}
