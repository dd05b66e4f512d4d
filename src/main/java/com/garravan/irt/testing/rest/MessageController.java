package com.garravan.irt.testing.rest;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.rest.publicapi.v1.dto.message.MessagesSearchRequestV1;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Internal REST endpoints of recorded messages; the public V1 API delegates its search here.
 */
@Slf4j
@RestController
@RequestMapping("/api/message")
@RequiredArgsConstructor
public class MessageController {

    private final MessageDao messageDao;
    private final UserSearchService userSearchService;

    /**
     * Messages of the caller's organization matching the ids of the request; data holds the list.
     */
    @PostMapping(value = "/search", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto searchMessages(@RequestBody MessagesSearchRequestV1 request) {
        log.debug("POST /api/message/search. Request body: {}", request);
        MessageSearchCriteria criteria = new MessageSearchCriteria(userSearchService.retrieveOrganizationId());
        criteria.setMessageIds(request.getMessageIds());
        criteria.setTestCaseIds(request.getTestCaseIds());
        criteria.setRecordingRequestIds(request.getRecordingRequestIds());
        criteria.setGroupIds(request.getGroupIds());
        criteria.setDirection(request.getDirection());
        List<Message> messages = messageDao.searchByCriteria(criteria, false);
        return ResponseDto.create().data(messages);
    }
}
