package com.garravan.irt.service.rfc.dto;

/**
 * Body of the RFC proxy operation that reads one XI message: its GUID, pipeline id and version.
 */
public record GetXiMessageRequest(String msgGuid, String pid, int version) {
}
