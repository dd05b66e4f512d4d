package com.garravan.irt.devops.transport.transportprocess.execution.apimgmt;

import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.apimgmt.entity.KeyMapEntryMetaData;
import com.garravan.integration.apimgmt.entity.KeyMapEntryValue;
import com.garravan.integration.common.entity.RequestContext;

import java.util.Map;
import java.util.Objects;

/**
 * Writes a key value map to an API Management system: creates it with its records when it isn't
 * there, else makes its records equal to the given ones.
 */
final class ApiManagementKeyValueMaps {

    private static final String ENVIRONMENT_SCOPE = "ENV";

    private ApiManagementKeyValueMaps() {
    }

    static void write(KeyMapEntriesClient keyMapEntriesClient,
                      String mapName,
                      boolean encrypted,
                      Map<String, String> keyToValueMap,
                      RequestContext requestContext) {
        KeyMapEntryMetaData existingKeyValueMap = keyMapEntriesClient.getKeyMapEntryMetaData(mapName, requestContext);
        if (existingKeyValueMap == null) {
            keyMapEntriesClient.createNewKeyMapEntry(
                KeyMapEntryMetaData.builder()
                    .name(mapName)
                    .scope(ENVIRONMENT_SCOPE)
                    .encrypted(encrypted)
                    .keyMapEntryValues(keyToValueMap.entrySet().stream()
                        .map(entry -> new KeyMapEntryValue(mapName, entry.getKey(), entry.getValue()))
                        .toList())
                    .build(),
                requestContext
            );
            return;
        }
        Map<String, String> existingKeyToValueMap = keyMapEntriesClient.getKeyToValueMap(mapName, requestContext);
        for (String existingKey : existingKeyToValueMap.keySet()) {
            if (!keyToValueMap.containsKey(existingKey)) {
                keyMapEntriesClient.deleteKeyMapEntryValue(mapName, existingKey, requestContext);
            }
        }
        for (Map.Entry<String, String> entry : keyToValueMap.entrySet()) {
            if (existingKeyToValueMap.containsKey(entry.getKey())) {
                if (Objects.equals(existingKeyToValueMap.get(entry.getKey()), entry.getValue())) {
                    continue;
                }
                keyMapEntriesClient.deleteKeyMapEntryValue(mapName, entry.getKey(), requestContext);
            }
            keyMapEntriesClient.addKeyMapEntryValue(mapName, entry.getKey(), entry.getValue(), requestContext);
        }
    }
}
