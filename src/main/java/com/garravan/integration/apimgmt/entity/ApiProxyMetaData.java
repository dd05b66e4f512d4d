package com.garravan.integration.apimgmt.entity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An API proxy as API Management lists it: name, title, version, state and change data.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApiProxyMetaData {

    private String name;
    private String title;
    private String version;
    private String state;
    private String changedBy;
    private Date lifeCycleChangedAt;
}
