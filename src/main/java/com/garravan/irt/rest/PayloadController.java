/*
 * Exposes HTTP endpoints under /api that fetch a stored payload or read the first file of a zip,
 * and return each result under the "data" key of a ResponseDto with status 200. The two GET
 * handlers first ask userSearchService for the caller's organization id and pass it to the facade
 * along with the path id. The POST handler skips that lookup and hands the uploaded zip's bytes
 * straight to the facade.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.facade.BlobStoreEntryServiceFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.FileContentDetails;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@Slf4j
@RestController
@RequestMapping("/api")
@RequiredArgsConstructor
public class PayloadController {

    /**
     * Supplies the organization id used by both GET handlers; Lombok's generated constructor
     * injects it together with the facade.
     */
    private final UserSearchService userSearchService;
    private final BlobStoreEntryServiceFacade blobStoreEntryServiceFacade;

    /**
     * Because consumes is set, Spring maps a request to this handler only when its Content-Type is
     * JSON, even though it is a GET.
     */
    @GetMapping(value = "/payload/{payloadId}", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getObjectPayload(@PathVariable("payloadId") String payloadId) {
        log.debug("GET /api/payload/{}", payloadId);
        String organizationId = userSearchService.retrieveOrganizationId();
        // The facade gets both ids, and its result goes unchanged under "data".
        BlobStoreEntry payload = blobStoreEntryServiceFacade.getBlobStoreEntryWithStringifiedPayload(payloadId, organizationId);
        return ResponseDto.create().data(payload);
    }

    @GetMapping(value = "/zip-payload/{payloadId}/first-file", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getZipFirstFile(@PathVariable("payloadId") String payloadId) {
        log.debug("GET /api/zip-payload/{}/first-file", payloadId);
        String organizationId = userSearchService.retrieveOrganizationId();
        FileContentDetails fileContentDto = blobStoreEntryServiceFacade.getFirstFileOfZip(payloadId, organizationId);
        return ResponseDto.create().data(fileContentDto);
    }

    /**
     * This handler needs a multipart part named "zipFile" and does no organization lookup.
     */
    @PostMapping(value = "/zip-payload/first-file", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE}, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getFirstFileFromZip(
        @RequestPart("zipFile") MultipartFile zipFile
    ) throws IOException {
        // getBytes reads the whole upload into memory, and an IOException from it propagates out
        // of the handler.
        FileContentDetails fileContent = blobStoreEntryServiceFacade.getFirstFileOfZip(zipFile.getBytes());
        return ResponseDto.create().data(fileContent);
    }
}
