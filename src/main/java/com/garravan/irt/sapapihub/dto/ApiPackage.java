package com.garravan.irt.sapapihub.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A content package of the SAP API Business Hub.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ApiPackage {

    private String technicalName;
    private String displayName;
    private String version;
    private String description;
}
