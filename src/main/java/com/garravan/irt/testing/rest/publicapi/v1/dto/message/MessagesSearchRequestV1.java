package com.garravan.irt.testing.rest.publicapi.v1.dto.message;

import com.garravan.irt.common.model.enumeration.Direction;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Public API V1 message search; at least one of the id lists should be given. The messages are
 * always limited to the caller's organization.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class MessagesSearchRequestV1 {

    @Schema(description = "Ids of the messages")
    private List<String> messageIds;
    @Schema(description = "Ids of the test cases the messages belong to")
    private List<String> testCaseIds;
    @Schema(description = "Ids of the recording requests the messages were recorded by")
    private List<String> recordingRequestIds;
    @Schema(description = "Ids of the message groups")
    private List<String> groupIds;
    @Schema(description = "INBOUND or OUTBOUND; both when not set")
    private Direction direction;
}
