package com.garravan.integration.apimgmt.entity;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Api proxy meta data.
 */
@Data
@Builder
@NoArgsConstructor
public class ApiProxyMetaData {

}
