package com.garravan.irt.common.model;

import com.garravan.irt.common.model.apimanagementobjectmodel.ApiManagementObjectModel;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An API Management object downloaded during synchronization, with the download time in
 * nanoseconds.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LoadedApiManagementObjectResult {

    private ApiManagementObjectModel apiManagementObjectModel;

    private long downloadTime;
}
