package com.garravan.irt.rest;

import com.garravan.irt.common.dto.figafbot.groovyideintegrated.GarravanBotIntegratedInGroovyIdeRequest;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.figafbot.GarravanBotIntegratedInGroovyIdeService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * The Garravan Bot of the Groovy IDE, for the roles that may use the Groovy IDE
 * (TrackedObjectController's allowedToUseGroovyIde).
 */
@RestController
@RequestMapping("/api/garravan-bot")
@Slf4j
@RequiredArgsConstructor
public class GarravanBotController {

    private final GarravanBotIntegratedInGroovyIdeService garravanBotIntegratedInGroovyIdeService;

    private final UserSearchService userSearchService;

    /**
     * Sends the instruction and the script to OpenAI with the organization's API key; answers with a
     * script update or a chat reply.
     */
    @PostMapping(path = "/groovy-ide", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto sendRequestToOpenAi(@RequestBody GarravanBotIntegratedInGroovyIdeRequest request) {
        log.debug("POST /api/garravan-bot/groovy-ide. Request body: {}", request);
        return ResponseDto.create()
                .data(garravanBotIntegratedInGroovyIdeService.sendRequestToOpenAi(request, userSearchService.retrieveOrganizationId()));
    }
}
