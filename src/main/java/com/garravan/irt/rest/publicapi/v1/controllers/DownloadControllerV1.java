/*
 * Public v1 endpoint that streams a downloadable item as binary content. It forwards the id, the
 * encoding flag and the raw servlet response to DownloadController, which writes the body.
 */
package com.garravan.irt.rest.publicapi.v1.controllers;

import com.garravan.irt.rest.DownloadController;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Tag(name = "downloads")
@RequestMapping(path = "/api/v1/download")
@AllArgsConstructor
@Slf4j
public class DownloadControllerV1 {

    /**
     * Holds all of the download logic; this class only adds the v1 path, the authority check and
     * the API documentation.
     */
    private final DownloadController downloadController;

    /**
     * The method returns void because the body is written straight into HttpServletResponse.
     * downloadEncodedPayload is a primitive boolean, so an absent query parameter binds to false.
     */
    @PreAuthorize("hasAuthority('download')")
    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public void download(
        @Parameter(description = "It can be one of the following: payload id, message id, test run result id, tracked object id")
        @PathVariable("id") String id,
        @Parameter(description = "Download encoded version on payload (applicable only for message payloads)")
        @RequestParam(value = "downloadEncodedPayload", required = false) boolean downloadEncodedPayload,
        HttpServletResponse httpServletResponse
    ) throws IOException {
        // IOException from writing the response is not caught here and propagates to the
        // framework.
        downloadController.download(id, downloadEncodedPayload, httpServletResponse);
    }


}
