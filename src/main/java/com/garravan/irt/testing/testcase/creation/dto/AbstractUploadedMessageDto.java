package com.garravan.irt.testing.testcase.creation.dto;

import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.testing.utils.ByteArray;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One message of a manually uploaded test case: its direction and order, and the payload and
 * dynamic configuration, either as file names (templates) in the uploaded archive or as content.
 * The platform specific kind is chosen by the "type" property; without it a PRO message is read.
 */
@Getter
@Setter
@ToString
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = ProUploadedMessageDto.class)
@JsonSubTypes({
    @JsonSubTypes.Type(value = ProUploadedMessageDto.class, name = "PRO"),
    @JsonSubTypes.Type(value = B2BScenarioUploadedMessageDto.class, name = "B2B_SCENARIO")
})
public abstract class AbstractUploadedMessageDto {

    private Direction direction;
    private String orderNumber;
    private ProcessingType processingType;
    private int stage;
    private String payloadFilename;
    private String dynamicConfigurationFilename;

    @JsonIgnore
    private ByteArray payload;

    @JsonIgnore
    private ByteArray dynamicConfiguration;
}
