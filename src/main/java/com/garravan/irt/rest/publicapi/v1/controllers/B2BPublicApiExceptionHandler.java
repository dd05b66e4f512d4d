/*
 * Turns three kinds of exceptions from @B2BPublicApi controllers into ResponseDto error bodies:
 * LicenseException becomes 403, while IllegalArgumentException and unreadable request bodies
 * become 400. Highest precedence puts this advice ahead of other advice beans for these
 * controllers.
 */
package com.garravan.irt.rest.publicapi.v1.controllers;

import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.rest.dto.ResponseDto;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Shared exception handling for the controllers marked with {@link B2BPublicApi}.
 * Errors are returned as {@link ResponseDto}.
 */
@Slf4j
@ControllerAdvice(annotations = B2BPublicApi.class)
@Order(Ordered.HIGHEST_PRECEDENCE)
public class B2BPublicApiExceptionHandler {

    @ExceptionHandler(LicenseException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ResponseBody
    public ResponseDto handleLicenseException(LicenseException ex) {
        // Logged at error level with the full stack trace, whereas the two 400 cases log only the
        // message at warn.
        log.error("LicenseException was caught in a public B2B controller: ", ex);
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage());
    }

    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public ResponseDto handleIllegalArgumentException(IllegalArgumentException ex) {
        log.warn("IllegalArgumentException in a public B2B controller (treated as a bad request): {}", ex.getMessage());
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage());
    }

    @ExceptionHandler(HttpMessageNotReadableException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public ResponseDto handleHttpMessageNotReadableException(HttpMessageNotReadableException ex) {
        log.warn("Unreadable request body in a public B2B controller (treated as a bad request): {}", ex.getMessage());
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message("Request body is missing or malformed: " + ex.getMostSpecificCause().getMessage());
    }
}
