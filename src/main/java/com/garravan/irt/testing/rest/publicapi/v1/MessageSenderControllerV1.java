/*
 * Accepts a CSV payload of messages to send or check, runs it through MessageSenderService for the
 * caller's organization, and returns the results as a downloadable CSV report. All three endpoints
 * require the send-messages authority and follow the same order: call the service, build the
 * report bytes with MessageSenderCsvReportBuilder, set a Content-Disposition header with a
 * timestamped file name, then return the bytes. The two check endpoints share an overloaded method
 * name and differ only in input: a multipart part named requestPayload, or a raw text/plain body.
 */
package com.garravan.irt.testing.rest.publicapi.v1;

import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.service.report.CsvReportService;
import com.garravan.irt.testing.pimessagesender.MessageSenderCsvReportBuilder;
import com.garravan.irt.testing.pimessagesender.MessageSenderService;
import com.garravan.irt.testing.pimessagesender.dto.CheckMessageResult;
import com.garravan.irt.testing.pimessagesender.dto.SendMessageResult;

import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@Tag(name = "message-sender")
@RequestMapping(value = "/api/v1/message-sender")
@Slf4j
@AllArgsConstructor
public class MessageSenderControllerV1 {

    /**
     * These fields are not final; Lombok's AllArgsConstructor sets them, and Spring uses that
     * constructor for injection.
     */
    private MessageSenderService messageSenderService;
    private UserSearchService userSearchService;

    @PreAuthorize("hasAuthority('send-messages')")
    @PostMapping(path = "/send-messages", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] sendMessages(
            @RequestPart(value = "requestPayload") MultipartFile requestMultipartFile,
            HttpServletResponse httpServletResponse
    ) throws Exception {
        // The upload stream goes to the service unread, so the service consumes it during the
        // request, and the organization id from UserSearchService is passed with it.
        List<SendMessageResult> sendMessageResults = messageSenderService.sendMessages(
                requestMultipartFile.getInputStream(),
                userSearchService.retrieveOrganizationId()
        );
        byte[] sendMessageResultsReport = MessageSenderCsvReportBuilder.buildCsvReportForSendMessageResults(sendMessageResults);

        // The header is set on the servlet response before the method returns, so it goes out with
        // the headers ahead of the report body.
        String headerKey = "Content-Disposition";
        // The file name gets the current time formatted with
        // CsvReportService.STANDARD_DATE_FORMAT, giving send-message-results-<formatted time>.csv;
        // two calls in the same formatted instant produce the same name.
        String headerValue = String.format(
                "attachment; filename=\"send-message-results-%s.csv\"",
                CsvReportService.STANDARD_DATE_FORMAT.format(new Date())
        );
        httpServletResponse.setHeader(headerKey, headerValue);
        return sendMessageResultsReport;
    }

    @PreAuthorize("hasAuthority('send-messages')")
    @PostMapping(path = "/check-messages", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] checkMessages(
            @RequestPart(value = "requestPayload") MultipartFile requestMultipartFile,
            HttpServletResponse httpServletResponse
    ) throws Exception {
        // Unlike sendMessages, checking reads the entire upload into memory with
        // IOUtils.toByteArray before calling the service, so the service works on bytes rather
        // than a stream.
        List<CheckMessageResult> checkMessageResults = messageSenderService.checkMessages(
                IOUtils.toByteArray(requestMultipartFile.getInputStream()),
                userSearchService.retrieveOrganizationId()
        );

        byte[] checkMessageResultReport = MessageSenderCsvReportBuilder.buildCsvReportForCheckMessageResults(checkMessageResults);

        String headerKey = "Content-Disposition";
        String headerValue = String.format(
                "attachment; filename=\"check-message-results-%s.csv\"",
                CsvReportService.STANDARD_DATE_FORMAT.format(new Date())
        );
        httpServletResponse.setHeader(headerKey, headerValue);
        return checkMessageResultReport;
    }

    @PreAuthorize("hasAuthority('send-messages')")
    @PostMapping(path = "/check-messages-raw", consumes = MediaType.TEXT_PLAIN_VALUE, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] checkMessages(
        @RequestBody byte[] csvPayload,
        HttpServletResponse httpServletResponse
    ) throws Exception {
        // Any exception from the service or the report builder propagates through throws
        // Exception, so no partial report or header-only download is returned.
        List<CheckMessageResult> checkMessageResults = messageSenderService.checkMessages(
            csvPayload,
            userSearchService.retrieveOrganizationId()
        );

        byte[] checkMessageResultReport = MessageSenderCsvReportBuilder.buildCsvReportForCheckMessageResults(checkMessageResults);

        String headerKey = "Content-Disposition";
        String headerValue = String.format(
            "attachment; filename=\"check-message-results-%s.csv\"",
            CsvReportService.STANDARD_DATE_FORMAT.format(new Date())
        );
        httpServletResponse.setHeader(headerKey, headerValue);
        return checkMessageResultReport;
    }
}
