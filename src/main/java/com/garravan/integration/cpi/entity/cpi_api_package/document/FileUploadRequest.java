package com.garravan.integration.cpi.entity.cpi_api_package.document;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What adding a file document to a package sends: the file and its metadata.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileUploadRequest {

    private byte[] file;
    private FileMetaData fileMetaData;
}
