package com.garravan.irt.testing.testcase.creation.dto;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Creation of test cases from uploaded messages: the test object they belong to and how the files
 * of the uploaded archive are matched to messages. For B2B scenarios the payload file names are
 * matched by the inbound and outbound patterns; otherwise the archive's metadata file describes the
 * message groups, which end up in messagesPackageDtos.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CreateTestcasesManuallyRequest {

    private String integrationObjectId;
    private String testCaseTitle;
    /**
     * Path of the archive on the server, relative to the configured archive directory; used by
     * the creation from an archive on the server.
     */
    private String archivePath;
    private String inboundPayloadFileNamePattern;
    private String outboundPayloadFileNamePattern;
    private List<UploadedMessagesPackageDto> messagesPackageDtos;
}
