package com.garravan.irt.rest;

import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.token.ObjectsComparisonTemporaryToken;
import com.garravan.irt.rest.token.OrganizationIdAndObjectIdTemporaryToken;
import com.garravan.irt.rest.token.ValuesCollectionTemporaryToken;
import com.garravan.irt.service.token.TemporaryTokenService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Issues the temporary tokens that the download links take, for the caller's organization and
 * the given ids; the answer's data is the token id.
 */
@Slf4j
@RestController
@RequestMapping("/api/temporary-token")
@RequiredArgsConstructor
public class TemporaryTokenController {

    private final TemporaryTokenService temporaryTokenService;
    private final UserSearchService userSearchService;

    /**
     * Token naming one object (a tracked object or a test case).
     */
    @PostMapping(value = "/object/{objectId}", produces = "application/json")
    public ResponseDto createObjectToken(@PathVariable("objectId") String objectId) {
        log.debug("POST /api/temporary-token/object/{}", objectId);
        return ResponseDto.create().data(temporaryTokenService.createTemporaryToken(
            new OrganizationIdAndObjectIdTemporaryToken(userSearchService.retrieveOrganizationId(), objectId)));
    }

    /**
     * Token carrying the ids of the request body.
     */
    @PostMapping(value = "/values", produces = "application/json", consumes = "application/json")
    public ResponseDto createValuesToken(@RequestBody List<String> values) {
        log.debug("POST /api/temporary-token/values: {}", values);
        return ResponseDto.create().data(temporaryTokenService.createTemporaryToken(
            new ValuesCollectionTemporaryToken(userSearchService.retrieveOrganizationId(), values)));
    }

    /**
     * Token naming the two objects of a comparison.
     */
    @PostMapping(value = "/comparison/{firstObjectId}/{secondObjectId}", produces = "application/json")
    public ResponseDto createComparisonToken(@PathVariable("firstObjectId") String firstObjectId,
                                             @PathVariable("secondObjectId") String secondObjectId) {
        log.debug("POST /api/temporary-token/comparison/{}/{}", firstObjectId, secondObjectId);
        return ResponseDto.create().data(temporaryTokenService.createTemporaryToken(
            new ObjectsComparisonTemporaryToken(userSearchService.retrieveOrganizationId(), firstObjectId, secondObjectId)));
    }
}
