package com.garravan.integration.common.entity;

/**
 * The response format a client asks for; it sets the Accept header of the request.
 */
public enum ApiResponseFormat {
    JSON("application/json"),
    XML("application/xml"),
    ANY("*/*");

    private final String mediaType;

    ApiResponseFormat(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaType() {
        return mediaType;
    }
}
