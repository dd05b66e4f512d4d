/*
 * Public V1 view of a CPI integration object's data. Lombok generates the getters, setters and
 * toString, and the Schema annotations mark which fields the OpenAPI description lists as
 * required.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

@Getter
@Setter
@ToString
public class CpiIntegrationObjectDataV1 {

    @Schema(requiredMode = REQUIRED)
    private String id;

    /**
     * Kept separate from id: this one identifies the object in the CPI system itself.
     */
    @Schema(requiredMode = REQUIRED, description = "Id in CPI system")
    private String externalId;
    @Schema(requiredMode = REQUIRED)
    private String technicalName;
    @Schema(requiredMode = REQUIRED)
    private String displayedName;
    private String version;
    @Schema(requiredMode = REQUIRED)
    private Date creationDate;
    private String createdBy;
    /**
     * Modification and deployment details are optional and may be null.
     */
    private Date modificationDate;
    private String modifiedBy;
    private Date deploymentDate;
    private String deployedBy;
    private String status;
    /**
     * Being a primitive, deployed reads false when it is never set, never null.
     */
    @Schema(requiredMode = REQUIRED)
    private boolean deployed;
    /**
     * IntegrationObjectStructMapperV1 fills this field from the source's
     * deserializedAdditionalData.
     */
    @Schema(description = "Id of the tracked object this integration object is linked to")
    private String trackedObjectId;
}
