package com.garravan.integration.cpi.entity.data_store_entry;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data store entry payload.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DataStoreEntryPayload {

    private String body;
    private List<String> headers;
    private String fullArchive;
}
