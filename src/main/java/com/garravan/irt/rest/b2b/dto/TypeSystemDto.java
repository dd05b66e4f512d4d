/*
 * Plain Lombok bean naming one type system, listed in InfrastructureDataDto.typeSystems, with only
 * an id and an acronym.
 */
package com.garravan.irt.rest.b2b.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * DTO of a B2B type system (e.g. ASC_X12, UNEDIFACT).
 */
@Getter
@Setter
@ToString
@Schema(description = "B2B type system")
public class TypeSystemDto {

    @Schema(description = "Id of the type system (e.g. ASC_X12, UNEDIFACT)")
    private String id;
    @Schema(description = "Acronym of the type system")
    private String acronym;
}
