package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntry;
import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntryPayload;
import com.garravan.integration.cpi.response_parser.DataStoreEntryParser;

import java.util.List;

/**
 * Data store entries of the public API (/api/v1/DataStoreEntries).
 */
public class DataStoreEntriesClient extends AbstractCpiClient {

    public DataStoreEntriesClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<DataStoreEntry> getDataStoreEntriesByMessageId(RequestContext requestContext, String messageId) {
        String path = String.format("%s/DataStoreEntries?$filter=%s", API, encodeQuery(String.format("MessageId eq '%s'", messageId.replace("'", "''"))));
        return readODataResults(executeGet(requestContext, path), node -> new DataStoreEntry(
            text(node, "Id"), text(node, "MessageId"), text(node, "DataStoreName"), text(node, "IntegrationFlow"), text(node, "Type"), date(node, "DueAt")));
    }

    public DataStoreEntryPayload getDataStoreEntryPayload(RequestContext requestContext, DataStoreEntry dataStoreEntry) {
        String path = String.format("%s/DataStoreEntries(Id='%s',DataStoreName='%s',IntegrationFlow='%s',Type='%s')/$value", API,
            encode(dataStoreEntry.getId()), encode(dataStoreEntry.getDataStoreName()),
            encode(dataStoreEntry.getIntegrationFlow()), encode(dataStoreEntry.getType()));
        return DataStoreEntryParser.parseDataStoreEntryPayload(executeGetBytes(requestContext, path));
    }
}
