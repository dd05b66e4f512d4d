/*
 * Lombok-generated accessors and toString expose a schema-documented audit record of who created
 * and last modified an artifact and when, with both timestamps held as java.util.Date.
 */
package com.garravan.irt.rest.b2b.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Schema(description = "Administrative (audit) metadata")
public class AdministrativeDataDto {

    @Schema(description = "Creation timestamp")
    private Date createdAt;

    @Schema(description = "Last modification timestamp")
    private Date modifiedAt;

    @Schema(description = "User who last modified the artifact")
    private String modifiedBy;

    @Schema(description = "User who created the artifact")
    private String createdBy;
}
