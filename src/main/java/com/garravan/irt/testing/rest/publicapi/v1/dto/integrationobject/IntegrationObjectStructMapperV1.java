/*
 * MapStruct mapper whose implementation is generated at build time and reached through INSTANCE.
 * It turns IntegrationObject and CPI data into V1 DTOs. Some target fields are flattened out of
 * the nested deserializedAdditionalData, and one method maps MessageHeaderIDV1 back to the
 * integration directory's MessageHeaderID.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject;

import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
@SuppressWarnings("unused")
public interface IntegrationObjectStructMapperV1 {

    /**
     * Mappers.getMapper loads the generated implementation once, and callers share this single
     * instance.
     */
    IntegrationObjectStructMapperV1 INSTANCE = Mappers.getMapper(IntegrationObjectStructMapperV1.class);

    @Mappings({
        // Neither nested data field is set on IntegrationObjectV1 by this method, so both are left
        // at their defaults in the result.
        @Mapping(target = "proIntegrationObjectData", ignore = true),
        @Mapping(target = "cpiIntegrationObjectData", ignore = true)
    })
    IntegrationObjectV1 integrationObjectToIntegrationObjectV1(IntegrationObject integrationObject);

    @Mappings({
        // Lifts four nested values to top-level fields, e.g. the source's
        // deserializedAdditionalData.scenarioId becomes scenarioId on the DTO.
        @Mapping(source = "deserializedAdditionalData.trackedObjectId", target = "trackedObjectId"),
        @Mapping(source = "deserializedAdditionalData.integrationFlowTitle", target = "integrationFlowTitle"),
        @Mapping(source = "deserializedAdditionalData.scenarioProcessingType", target = "scenarioProcessingType"),
        @Mapping(source = "deserializedAdditionalData.scenarioId", target = "scenarioId")
    })
    ProIntegrationObjectDataV1 proIntegrationObjectDataToProIntegrationObjectDataV1(ProIntegrationObjectData proIntegrationObjectData);

    /**
     * Only trackedObjectId is lifted from the nested data; the other CPI fields map by matching
     * names.
     */
    @Mapping(source = "deserializedAdditionalData.trackedObjectId", target = "trackedObjectId")
    CpiIntegrationObjectDataV1 cpiIntegrationObjectDataToCpiIntegrationObjectDataV1(CpiIntegrationObjectData cpiIntegrationObjectData);

    /**
     * Runs in the opposite direction to the others, from a V1 DTO back to the directory type.
     */
    MessageHeaderID messageHeaderIDV1ToMessageHeaderID(MessageHeaderIDV1 messageHeaderIDV1);
}
