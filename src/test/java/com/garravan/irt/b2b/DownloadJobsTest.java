package com.garravan.irt.b2b;

import static com.garravan.irt.b2b.B2BApiClient.send;
import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.RunningProgram;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The public v1 download (/api/v1/download/{id}) with a client token holding the download scope: a
 * stored payload of the organization is written as a file, plain or Base64 encoded; and the
 * internal payload reads (/api/payload, /api/zip-payload) as the administrator.
 */
class DownloadJobsTest {

    private static final JsonMapper JSON = JsonMapper.builder().build();

    private final B2BApiClient client = new B2BApiClient();
    private String payloadId;
    private String zipPayloadId;

    @AfterEach
    void cleanUp() {
        client.cleanUp();
        RunningProgram.jdbc().update("DELETE FROM blob_store_entry WHERE id IN (?, ?)", payloadId, zipPayloadId);
    }

    @Test
    void storedPayloadIsDownloadedPlainAndEncoded() throws Exception {
        payloadId = storePayload("<order id=\"7\"/>");
        String token = client.clientToken("download");

        HttpResponse<String> plain = send(token, "GET", "/api/v1/download/" + payloadId, "application/json", null, "Accept", "application/octet-stream");
        HttpResponse<String> encoded = send(token, "GET", "/api/v1/download/" + payloadId + "?downloadEncodedPayload=true", "application/json", null,
            "Accept", "application/octet-stream");

        assertThat(plain.statusCode()).isEqualTo(200);
        assertThat(plain.body()).isEqualTo("<order id=\"7\"/>");
        assertThat(plain.headers().firstValue("Content-Disposition").orElseThrow()).startsWith("attachment; filename=");
        assertThat(encoded.statusCode()).isEqualTo(200);
        assertThat(new String(Base64.getDecoder().decode(encoded.body()), StandardCharsets.UTF_8)).isEqualTo("<order id=\"7\"/>");
    }

    @Test
    void downloadNeedsTheScopeAndAKnownId() throws Exception {
        payloadId = storePayload("secret");
        String withoutScope = client.clientToken("event-mesh:read");
        String token = client.clientToken("download");

        HttpResponse<String> refused = send(withoutScope, "GET", "/api/v1/download/" + payloadId, "application/json", null, "Accept", "application/octet-stream");
        HttpResponse<String> unknown = send(token, "GET", "/api/v1/download/" + UUID.randomUUID(), "application/json", null, "Accept", "application/octet-stream");

        assertThat(refused.statusCode()).isEqualTo(403);
        assertThat(refused.body()).doesNotContain("secret");
        // a download answers no error body for an unknown id: only the refusal's status
        assertThat(unknown.statusCode()).isEqualTo(500);
    }

    @Test
    void storedPayloadIsReadAsTextAndAZipByItsFirstFile() throws Exception {
        payloadId = storePayload("<order id=\"8\"/>");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream archive = new ZipOutputStream(zip)) {
            archive.putNextEntry(new ZipEntry("orders/"));
            archive.putNextEntry(new ZipEntry("orders/first.xml"));
            archive.write("<first/>".getBytes(StandardCharsets.UTF_8));
            archive.putNextEntry(new ZipEntry("orders/second.xml"));
            archive.write("<second/>".getBytes(StandardCharsets.UTF_8));
        }
        zipPayloadId = storePayload(zip.toByteArray());

        JsonNode payload = JSON.readTree(RunningProgram.get("/api/payload/" + payloadId).body()).path("data");
        assertThat(payload.path("id").asString()).isEqualTo(payloadId);
        assertThat(payload.path("stringifiedPayload").asString()).isEqualTo("<order id=\"8\"/>");
        JsonNode first = JSON.readTree(RunningProgram.get("/api/zip-payload/" + zipPayloadId + "/first-file").body()).path("data");
        assertThat(first.path("fileName").asString()).isEqualTo("orders/first.xml");
        assertThat(first.path("content").asString()).isEqualTo("<first/>");
        assertThat(first.path("size").asInt()).isEqualTo(8);

        // a payload that is no zip archive has no first file
        RunningProgram.assertRefused(RunningProgram.get("/api/zip-payload/" + payloadId + "/first-file"), "Zip archive contains no file");
    }

    @Test
    void storedEntryWithoutPayloadIsReadWithoutText() throws Exception {
        BlobStoreEntry entry = new BlobStoreEntry();
        entry.setOrganizationId(B2BApiClient.ORGANIZATION_ID);
        entry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        entry.setCreationDate(new Date());
        RunningProgram.bean(BlobStoreEntryDao.class).insert(entry, false);
        payloadId = entry.getId();

        HttpResponse<String> read = RunningProgram.get("/api/payload/" + payloadId);

        assertThat(read.statusCode()).as(read.body()).isEqualTo(200);
        assertThat(JSON.readTree(read.body()).path("data").path("id").asString()).isEqualTo(payloadId);
    }

    private static String storePayload(String content) {
        return storePayload(content.getBytes(StandardCharsets.UTF_8));
    }

    private static String storePayload(byte[] content) {
        BlobStoreEntry entry = new BlobStoreEntry();
        entry.setOrganizationId(B2BApiClient.ORGANIZATION_ID);
        entry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        entry.setCreationDate(new Date());
        entry.setPayload(content);
        entry.compressSuppressingIOException();
        RunningProgram.bean(BlobStoreEntryDao.class).insert(entry, false);
        return entry.getId();
    }
}
