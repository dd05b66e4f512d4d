package com.garravan.integration.cpi.entity.data_store_entry;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The content of a data store entry: the zip as downloaded, the message body and the headers
 * found in it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DataStoreEntryPayload {

    private byte[] fullArchive;
    private byte[] body;
    private Map<String, String> headers;
}
