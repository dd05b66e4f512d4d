package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.TestRunResultStatus;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A message received while running a test case, with the outcome of comparing it with the expected
 * (recorded) outbound message. It is stored like a message, with the same additional data.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class TestRunResult extends Message {

    private String testRunId;

    /**
     * The recorded inbound message the test message was sent for.
     */
    private String inboundMessageId;

    /**
     * The recorded outbound message this result is compared with.
     */
    private String expectedMessageId;

    private String receiverHash;

    private Date receivingDate;

    /**
     * Milliseconds from sending the test message to receiving this result.
     */
    private int duration;

    private TestRunResultStatus resultStatus;

    private String externalMessageId;

    @ToString.Exclude
    private Message expectedOutboundMessage;

    /**
     * The message id the test message of an inbound message gets in a test run; the same input
     * always gives the same id. withoutDashes gives the 32-character form PI/PO message ids use.
     */
    public static String generateTestMessageIdFromTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId,
                                                                                boolean withoutDashes) {
        String messageId = UUID.nameUUIDFromBytes((testRunId + ":" + inboundMessageId).getBytes(StandardCharsets.UTF_8)).toString();
        return withoutDashes ? messageId.replace("-", "") : messageId;
    }
}
