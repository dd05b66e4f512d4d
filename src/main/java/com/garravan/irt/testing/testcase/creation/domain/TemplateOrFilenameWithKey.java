package com.garravan.irt.testing.testcase.creation.domain;

/**
 * A file name or file name template of an outbound message together with the key taken from the
 * file name of its inbound message, so outbound files are matched per inbound message.
 */
public record TemplateOrFilenameWithKey(String templateOrFileName, String inboundMessageKey) {

    public String getTemplateOrFileName() {
        return templateOrFileName;
    }

    public String getInboundMessageKey() {
        return inboundMessageKey;
    }
}
