package com.garravan.integration.cpi.entity.data_store_entry;

import com.garravan.integration.cpi.entity.AdditionalPayloadEntry;
import com.garravan.integration.cpi.entity.AdditionalPayloadType;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * An entry of a data store (DataStoreEntries: Id, DataStoreName, IntegrationFlow, Type,
 * MessageId), kept with the other additional payloads of a message.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class DataStoreEntry extends AdditionalPayloadEntry {

    private String dataStoreName;
    private String integrationFlow;
    private String type;

    public DataStoreEntry(String id, String messageId, String dataStoreName, String integrationFlow, String type, Date date) {
        super(id, messageId, dataStoreName + "/" + id, "application/zip", date, AdditionalPayloadType.DATA_STORE_ENTRY, 0);
        this.dataStoreName = dataStoreName;
        this.integrationFlow = integrationFlow;
        this.type = type;
    }
}
