/*
 * Declares how a B2BScenarioObjectData is flattened into the flat B2BScenarioV1 DTO, with the
 * implementation supplied by MapStruct through INSTANCE. The nested sender and receiver
 * communication channels and the senderMig, receiverMig and mag objects are read through dotted
 * source paths and written to prefixed flat target fields. Properties with the same name on both
 * sides are copied without an explicit mapping, while the targets listed as ignored stay unset
 * after mapping.
 */
package com.garravan.irt.rest.publicapi.v1.dto.b2bscenario;

import com.garravan.irt.common.model.B2BScenarioObjectData;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

/**
 * MapStruct mapper that projects the {@link B2BScenarioObjectData} domain entity into the {@link B2BScenarioV1}
 * public-API DTO.
 */
@Mapper
public interface B2BScenarioStructMapperV1 {

    /**
     * Mappers.getMapper loads the implementation class MapStruct builds for this interface, so
     * callers can use the mapper without dependency injection.
     */
    B2BScenarioStructMapperV1 INSTANCE = Mappers.getMapper(B2BScenarioStructMapperV1.class);

    /**
     * Dotted sources such as senderMig.migName are reached through their parent object; when that
     * parent is null the generated code leaves the related flat fields null. Status and version of
     * each MIG and the MAG are renamed to the AssignedStatus and AssignedVersion targets. The five
     * ignored targets are declared so that MapStruct does not report them as unmapped; they stay
     * null until someone sets them after this call.
     */
    @Mappings({
            // The entity's own id is exposed under b2bScenarioObjectDataId rather than under a
            // plain id field.
            @Mapping(source = "id", target = "b2bScenarioObjectDataId"),
            @Mapping(source = "senderCommunicationChannel.id", target = "senderCommunicationChannelId"),
            @Mapping(source = "senderCommunicationChannel.alias", target = "senderCommunicationChannelAlias"),
            @Mapping(source = "senderCommunicationChannel.name", target = "senderCommunicationChannelName"),
            @Mapping(source = "receiverCommunicationChannel.id", target = "receiverCommunicationChannelId"),
            @Mapping(source = "receiverCommunicationChannel.alias", target = "receiverCommunicationChannelAlias"),
            @Mapping(source = "receiverCommunicationChannel.name", target = "receiverCommunicationChannelName"),
            @Mapping(source = "senderMig.migName", target = "senderMigName"),
            @Mapping(source = "senderMig.migStatus", target = "senderMigAssignedStatus"),
            @Mapping(source = "senderMig.migVersion", target = "senderMigAssignedVersion"),
            @Mapping(source = "senderMig.migGuid", target = "senderMigGuid"),
            @Mapping(source = "senderMig.objectGuid", target = "senderMigObjectGuid"),
            @Mapping(source = "senderMig.migExternalCorrelationId", target = "senderMigExternalCorrelationId"),
            @Mapping(source = "senderMig.migExternalCorrelationVersionId", target = "senderMigExternalCorrelationVersionId"),
            @Mapping(source = "receiverMig.migName", target = "receiverMigName"),
            @Mapping(source = "receiverMig.migStatus", target = "receiverMigAssignedStatus"),
            @Mapping(source = "receiverMig.migVersion", target = "receiverMigAssignedVersion"),
            @Mapping(source = "receiverMig.migGuid", target = "receiverMigGuid"),
            @Mapping(source = "receiverMig.objectGuid", target = "receiverMigObjectGuid"),
            @Mapping(source = "receiverMig.migExternalCorrelationId", target = "receiverMigExternalCorrelationId"),
            @Mapping(source = "receiverMig.migExternalCorrelationVersionId", target = "receiverMigExternalCorrelationVersionId"),
            @Mapping(source = "mag.magName", target = "magName"),
            @Mapping(source = "mag.magStatus", target = "magAssignedStatus"),
            @Mapping(source = "mag.magVersion", target = "magAssignedVersion"),
            @Mapping(source = "mag.magGuid", target = "magGuid"),
            @Mapping(source = "mag.objectGuid", target = "magObjectGuid"),
            @Mapping(source = "mag.magExternalCorrelationId", target = "magExternalCorrelationId"),
            @Mapping(source = "mag.magExternalCorrelationVersionId", target = "magExternalCorrelationVersionId"),
            // Target fields that are not filled from the domain object.
            @Mapping(target = "trackedObjectGroupId", ignore = true),
            @Mapping(target = "trackedObjectId", ignore = true),
            @Mapping(target = "integrationObjectId", ignore = true),
            @Mapping(target = "agentId", ignore = true),
            @Mapping(target = "agentSystemId", ignore = true)
    })
    B2BScenarioV1 toB2BScenarioV1(B2BScenarioObjectData objectData);
}
