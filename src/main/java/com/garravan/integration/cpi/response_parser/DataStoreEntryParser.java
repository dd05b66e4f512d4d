package com.garravan.integration.cpi.response_parser;

import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntryPayload;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads the zip a data store entry is downloaded as: the message body (entry "body") and its
 * headers (entry "headers.prop", a properties file).
 */
public final class DataStoreEntryParser {

    private DataStoreEntryParser() {
    }

    public static DataStoreEntryPayload parseDataStoreEntryPayload(byte[] fullArchive) {
        byte[] body = null;
        Map<String, String> headers = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(fullArchive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                byte[] content = zip.readAllBytes();
                if ("body".equals(entry.getName())) {
                    body = content;
                } else if ("headers.prop".equals(entry.getName())) {
                    Properties properties = new Properties();
                    properties.load(new StringReader(new String(content, StandardCharsets.UTF_8)));
                    properties.stringPropertyNames().forEach(name -> headers.put(name, properties.getProperty(name)));
                }
            }
        } catch (IOException ex) {
            throw new ClientIntegrationException("Can't read data store entry archive", ex);
        }
        return DataStoreEntryPayload.builder().fullArchive(fullArchive).body(body).headers(headers).build();
    }
}
