package com.garravan.irt.rest;

import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Downloads a payload of the caller's organization as a file. The id may name the payload
 * itself, a message, a test run result or a tracked object; the payload found first in that
 * order is written to the response.
 */
@Slf4j
@RestController
@RequestMapping("/api/download")
@RequiredArgsConstructor
public class DownloadController {

    private static final String ATTACHMENT_TEMPLATE = "attachment; filename=\"%s\"";

    private final BlobStoreEntryDao blobStoreEntryDao;
    private final MessageDao messageDao;
    private final TestRunResultDao testRunResultDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final UserSearchService userSearchService;

    /**
     * With downloadEncodedPayload the Base64 form of the payload is written instead of the
     * payload itself.
     */
    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public void download(
        @PathVariable("id") String id,
        @RequestParam(value = "downloadEncodedPayload", required = false) boolean downloadEncodedPayload,
        HttpServletResponse httpServletResponse
    ) throws IOException {
        log.debug("GET /api/download/{}?downloadEncodedPayload={}", id, downloadEncodedPayload);
        String organizationId = userSearchService.retrieveOrganizationId();
        BlobStoreEntry payload = findPayload(id, organizationId);
        if (payload == null || payload.getPayload() == null) {
            throw new ObjectNotFoundException(String.format("Payload for id %s was not found", id));
        }
        byte[] content;
        String fileName;
        if (downloadEncodedPayload) {
            content = payload.getDecompressedBase64EncodedPayload().getBytes(StandardCharsets.UTF_8);
            fileName = payload.getNameWithExtension("txt");
        } else {
            content = payload.getDecompressedPayload();
            fileName = payload.getNameWithExtension("bin");
        }
        httpServletResponse.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
        httpServletResponse.addHeader(HttpHeaders.CONTENT_DISPOSITION, String.format(ATTACHMENT_TEMPLATE, fileName.replace("\"", "")));
        IOUtils.write(content, httpServletResponse.getOutputStream());
    }

    private BlobStoreEntry findPayload(String id, String organizationId) {
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(id, organizationId, false);
        if (blobStoreEntry != null) {
            return blobStoreEntry;
        }
        Message message = messageDao.getByIdAndOrganizationId(id, organizationId, false);
        if (message != null) {
            return getPayloadEntry(message.getPayloadId(), organizationId);
        }
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunResultIds(Collections.singletonList(id));
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
        if (!testRunResults.isEmpty()) {
            return getPayloadEntry(testRunResults.get(0).getPayloadId(), organizationId);
        }
        TrackedObject trackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(id, organizationId, false);
        if (trackedObject != null) {
            return getPayloadEntry(trackedObject.getPayloadId(), organizationId);
        }
        return null;
    }

    private BlobStoreEntry getPayloadEntry(String payloadId, String organizationId) {
        return payloadId == null ? null : blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId, false);
    }
}
