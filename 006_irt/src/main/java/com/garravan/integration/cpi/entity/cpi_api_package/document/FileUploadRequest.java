package com.garravan.integration.cpi.entity.cpi_api_package.document;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * File upload request.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileUploadRequest {

    private String file;
    private FileMetaData fileMetaData;
}
