package com.garravan.irt.b2b;

import static com.garravan.irt.b2b.B2BApiClient.send;
import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.RunningProgram;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The public v1 download (/api/v1/download/{id}) with a client token holding the download scope: a
 * stored payload of the organization is written as a file, plain or Base64 encoded.
 */
class DownloadJobsTest {

    private final B2BApiClient client = new B2BApiClient();
    private String payloadId;

    @AfterEach
    void cleanUp() {
        client.cleanUp();
        if (payloadId != null) {
            RunningProgram.jdbc().update("DELETE FROM blob_store_entry WHERE id = ?", payloadId);
        }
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
        assertThat(unknown.statusCode()).isGreaterThanOrEqualTo(400).isNotIn(401, 403);
    }

    private static String storePayload(String content) {
        BlobStoreEntry entry = new BlobStoreEntry();
        entry.setOrganizationId(B2BApiClient.ORGANIZATION_ID);
        entry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        entry.setCreationDate(new Date());
        entry.setPayload(content.getBytes(StandardCharsets.UTF_8));
        entry.compressSuppressingIOException();
        RunningProgram.bean(BlobStoreEntryDao.class).insert(entry, false);
        return entry.getId();
    }
}
