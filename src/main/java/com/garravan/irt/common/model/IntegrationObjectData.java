package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Platform-specific data of an integration object (PI/PO scenario header or Cloud Integration
 * artifact); the JSON names its concrete type in integrationObjectDataType.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "integrationObjectDataType", visible = true)
@JsonSubTypes({
    @JsonSubTypes.Type(value = ProIntegrationObjectData.class, name = ProIntegrationObjectData.TYPE),
    @JsonSubTypes.Type(value = CpiIntegrationObjectData.class, name = CpiIntegrationObjectData.TYPE)
})
public abstract class IntegrationObjectData extends AbstractEntity {

    private String integrationObjectId;

    public abstract String getIntegrationObjectDataType();

    public abstract String getTitle();
}
