/*
 * Exposes polling under /api/v1/polling, with every endpoint requiring the polling:manage
 * authority. Each call is forwarded to the internal PollingController and its ResponseDto is
 * unwrapped. Single polling requests are rebuilt into GlobalPollingRequestUIDataV1 through
 * buildFromGlobalPollingRequest, the result list is returned as the internal controller produced
 * it, and a cancellation reports only the message text from the response.
 */
package com.garravan.irt.testing.rest.publicapi.v1;

import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.polling.model.CancelPollingRequestRequest;
import com.garravan.irt.testing.rest.PollingController;
import com.garravan.irt.testing.rest.dto.polling.GlobalPollingRequestForUI;
import com.garravan.irt.testing.rest.dto.polling.PollingResultsFilter;
import com.garravan.irt.testing.rest.publicapi.v1.dto.polling.CancelPollingRequestResponseV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.polling.GlobalPollingRequestUIDataV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.polling.PollMessagesAndResultsRequestV1;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@RestController
@Tag(name = "polling")
@RequestMapping(value = "/api/v1/polling")
@Slf4j
@RequiredArgsConstructor
public class PollingControllerV1 {

    /**
     * The internal controller is injected through the Lombok-generated constructor and performs
     * all polling work; this class only adapts requests and responses.
     */
    private final PollingController pollingController;

    @Operation(summary = "Poll messages")
    @PreAuthorize("hasAuthority('polling:manage')")
    @PostMapping(value = "/poll-messages", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public GlobalPollingRequestUIDataV1 pollMessages(@RequestBody PollMessagesAndResultsRequestV1 request) {
        // The V1 request is passed where the internal pollMessages expects its own request type,
        // so it must remain assignable to it.
        ResponseDto responseDto = pollingController.pollMessages(request);
        // The cast requires the data to be a GlobalPollingRequestForUI; any other type throws
        // ClassCastException before the conversion.
        GlobalPollingRequestForUI globalPollingRequestForUI = (GlobalPollingRequestForUI) responseDto.getData();
        return GlobalPollingRequestUIDataV1.buildFromGlobalPollingRequest(globalPollingRequestForUI);
    }

    @Operation(summary = "Get polling request results")
    @PreAuthorize("hasAuthority('polling:manage')")
    @GetMapping(value = "/result", produces = APPLICATION_JSON_VALUE)
    public List<GlobalPollingRequestUIDataV1> getGlobalPollingRequestUIDataList() {
        // A freshly constructed PollingResultsFilter sets no criteria here, so which results come
        // back depends on the filter's default field values and on how the internal controller
        // treats them.
        ResponseDto responseDto = pollingController.getGlobalPollingResultsByFilter(new PollingResultsFilter());
        // No conversion happens here: the unchecked cast does not check element types, so the JSON
        // reflects whatever element objects the internal controller put in the list.
        return (List<GlobalPollingRequestUIDataV1>) responseDto.getData();
    }

    @Operation(summary = "Get polling request by id")
    @PreAuthorize("hasAuthority('polling:manage')")
    @GetMapping(value = "/result/{pollingRequestId}", produces = APPLICATION_JSON_VALUE)
    public GlobalPollingRequestUIDataV1 getPollingResult(@PathVariable("pollingRequestId") String pollingRequestId) {
        // The id from the path is passed through unchanged; a missing id is handled by the
        // internal controller, not here.
        ResponseDto responseDto = pollingController.getPollingResult(pollingRequestId);
        GlobalPollingRequestForUI globalPollingRequestForUI = (GlobalPollingRequestForUI) responseDto.getData();
        return GlobalPollingRequestUIDataV1.buildFromGlobalPollingRequest(globalPollingRequestForUI);
    }

    @Operation(summary = "Cancel polling request")
    @PreAuthorize("hasAuthority('polling:manage')")
    @PostMapping(value = "/cancel-polling-request", produces = APPLICATION_JSON_VALUE)
    public CancelPollingRequestResponseV1 cancelPollingRequest(@RequestBody CancelPollingRequestRequest cancelPollingRequestRequest) {
        ResponseDto responseDto = pollingController.cancelPollingRequest(cancelPollingRequestRequest);
        // Only the ResponseDto message text reaches the caller; any data in the response is
        // dropped.
        return new CancelPollingRequestResponseV1(responseDto.getMessage());
    }
}
