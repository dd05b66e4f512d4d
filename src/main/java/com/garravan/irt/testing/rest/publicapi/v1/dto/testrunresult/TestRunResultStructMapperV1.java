/*
 * Declares how a stored test run result becomes the version-1 public API shape. Eighteen target
 * properties are read one level down, from the result's deserialized additional data. Properties
 * not listed are matched by name against the result itself. The list, communication component and
 * design object methods cover collections and the nested from, to and interfaceInfo values.
 * Callers reach the implementation through the shared INSTANCE constant.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testrunresult;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.testing.rest.publicapi.v1.dto.message.CommunicationComponentIDV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.message.DesignObjectIDV1;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

/**
 * Marks the interface for MapStruct, so each abstract method below needs a concrete implementation
 * in the Impl class.
 */
@Mapper
public interface TestRunResultStructMapperV1 {

    /**
     * Mappers.getMapper finds the implementing class by adding Impl to this interface's name, so
     * renaming either side breaks the lookup when the interface is loaded.
     */
    TestRunResultStructMapperV1 INSTANCE = Mappers.getMapper(TestRunResultStructMapperV1.class);

    /**
     * Each source path goes through getDeserializedAdditionalData, so when that object is null all
     * eighteen of these targets stay null instead of failing.
     */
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
            @Mapping(target = "serializedTraceMessageProperties", source = "deserializedAdditionalData.serializedTraceMessageProperties"),
            @Mapping(target = "errorMessage", source = "deserializedAdditionalData.errorMessage")
    })
    TestRunResultV1 testRunResultToTestRunResultV1(TestRunResult testRunResult);

    /**
     * Converts element by element through the single-result method above, keeping order.
     */
    List<TestRunResultV1> testRunResultListToTestRunResultV1List(List<TestRunResult> testRunResultList);

    CommunicationComponentIDV1 communicationComponentIDToCommunicationComponentIDV1(CommunicationComponentID communicationComponentID);

    /**
     * Used for interfaceInfo; copies name, namespace and software component version by matching
     * property names.
     */
    DesignObjectIDV1 DesignObjectIDToDesignObjectIDV1(DesignObjectID DesignObjectID);
}
