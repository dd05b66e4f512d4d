/*
 * Plain Lombok bean for one version of a type system, holding its id and a display id; no field
 * here refers back to a TypeSystemDto.
 */
package com.garravan.irt.rest.b2b.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * DTO of a B2B type system version.
 */
@Getter
@Setter
@ToString
@Schema(description = "B2B type system version")
public class TypeSystemVersionDto {

    @Schema(description = "Id of the type system version")
    private String id;
    @Schema(description = "Display id of the type system version")
    private String displayId;
}
