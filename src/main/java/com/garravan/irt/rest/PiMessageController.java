/*
 * Lets a caller resend or cancel a message identified by an alert ID and an agent ID, delegating
 * both actions to ProSupportToolService with the caller's organization. Each action logs at info
 * level before and after the service call. The "successfully finished" line and the success
 * message are produced only when the service returns without throwing.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.request.PiMessageOperationRequest;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.supporttool.ProSupportToolService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@RestController
@RequestMapping("/api/pi-message")
@Slf4j
@RequiredArgsConstructor
public class PiMessageController {

    private final ProSupportToolService proSupportToolService;

    private final UserSearchService userSearchService;

    @PostMapping(value = "/resend", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto resendMessage(@RequestBody PiMessageOperationRequest piMessageOperationRequest) {

        log.info("POST /api/pi-message/resend {}", piMessageOperationRequest);

        // Only the alert and agent IDs are read from the body; the organization comes from the
        // session, not from the request.
        proSupportToolService.resendMessage(
                piMessageOperationRequest.getAlertId(),
                piMessageOperationRequest.getAgentId(),
                userSearchService.retrieveOrganizationId()
        );

        log.info("POST /api/pi-message/resend {} successfully finished", piMessageOperationRequest);

        // The response carries only a fixed confirmation message, with no data from the service.
        return ResponseDto.create().message("Message was sent again");
    }

    @PostMapping(value = "/cancel", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto cancelMessage(@RequestBody PiMessageOperationRequest piMessageOperationRequest) {

        log.info("POST /api/pi-message/cancel {}", piMessageOperationRequest);

        // Cancel takes the same three inputs as resend, in the same order.
        proSupportToolService.cancelMessage(
                piMessageOperationRequest.getAlertId(),
                piMessageOperationRequest.getAgentId(),
                userSearchService.retrieveOrganizationId()
        );

        log.info("POST /api/pi-message/cancel {} successfully finished", piMessageOperationRequest);

        return ResponseDto.create().message("Message was canceled");
    }

}
