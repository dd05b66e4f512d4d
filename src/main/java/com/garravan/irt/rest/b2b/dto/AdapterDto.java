/*
 * Lombok-generated getters, setters and toString expose a schema-documented wire object carrying
 * an adapter's name and version as plain strings.
 */
package com.garravan.irt.rest.b2b.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Schema(description = "B2B communication adapter")
public class AdapterDto {

    @Schema(description = "Name of the adapter (e.g. AS2, IDOC)")
    private String name;

    @Schema(description = "Version of the adapter")
    private String version;
}
