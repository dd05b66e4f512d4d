/*
 * Manages recording requests under /api/v1/recording-request. Search delegates to the internal
 * RecordingRequestController and maps the RecordingRequest list to RecordingRequestV1 objects with
 * the shared MapStruct-style mapper. Creation and stopping use the do... methods inherited from
 * AbstractRecordingRequestController, which works on the services passed to super. Reading
 * requires the recording:read authority; creating and stopping require recording:manage.
 */
package com.garravan.irt.testing.rest.publicapi.v1;

import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.rest.AbstractRecordingRequestController;
import com.garravan.irt.testing.rest.RecordingRequestController;
import com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest.RecordingRequestCreationRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest.RecordingRequestCreationResponseV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest.RecordingRequestStructMapperV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest.RecordingRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest.RecordingRequestsSearchRequestV1;
import com.garravan.irt.testing.testcase.recording.RecordingRequestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@RestController
@Tag(name = "recording-requests")
@Slf4j
@RequestMapping(value = "/api/v1/recording-request")
public class RecordingRequestControllerV1 extends AbstractRecordingRequestController {

    /**
     * Used only for search; creation and stopping go through the superclass instead.
     */
    private final RecordingRequestController recordingRequestController;

    public RecordingRequestControllerV1(
        RecordingRequestService recordingRequestService,
        UserSearchService userSearchService,
        RecordingRequestController recordingRequestController
    ) {
        // The superclass receives only the recording and user services, and the inherited create
        // and stop methods rely on them.
        super(recordingRequestService, userSearchService);
        this.recordingRequestController = recordingRequestController;
    }

    @Operation(summary = "Search recording requests")
    @PreAuthorize("hasAuthority('recording:read')")
    @PostMapping(value = "/search", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<RecordingRequestV1> searchRecordings(@RequestBody RecordingRequestsSearchRequestV1 recordingRequestsRequest) {
        // The V1 search request is passed where the internal search expects its own request type,
        // so it must remain assignable to that type.
        ResponseDto responseDto = recordingRequestController.searchRecordings(recordingRequestsRequest);
        // An unchecked cast, so element types are only checked when the mapper reads each
        // RecordingRequest.
        List<RecordingRequest> recordingRequests = (List<RecordingRequest>) responseDto.getData();
        return RecordingRequestStructMapperV1.INSTANCE.recordingRequestListToRecordingRequestV1List(recordingRequests);
    }

    @Operation(summary = "Create recording requests")
    @PreAuthorize("hasAuthority('recording:manage')")
    @PostMapping(produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(
        @ApiResponse(
            responseCode = "200",
            description = "Recording requests were successfully created"
        )
    )
    public RecordingRequestCreationResponseV1 createRecordingRequests(@RequestBody RecordingRequestCreationRequestV1 recordingRequestCreationRequest) {
        log.debug("POST /api/v1/recording-request. Request body: {}", recordingRequestCreationRequest);
        // The inherited method builds the whole RecordingRequestCreationResponseV1, so its
        // response format is defined in the superclass, not here.
        return doCreateRecordingRequests(recordingRequestCreationRequest);
    }


    @Operation(summary = "Stop recording requests")
    @PreAuthorize("hasAuthority('recording:manage')")
    @DeleteMapping(value = "/stop", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses(
        @ApiResponse(
            responseCode = "200",
            description = "Recording request was stopped"
        )
    )
    public void stopRecordingRequests(@RequestBody List<String> recordingRequestIds) {
        log.debug("DELETE /api/v1/recording-request/stop. Request body: {}", recordingRequestIds);
        // The id list is passed as received, with no check for duplicates or an empty list; the
        // caller gets 200 with no body unless the inherited stop throws.
        doStopRecordingRequests(recordingRequestIds);
    }
}
