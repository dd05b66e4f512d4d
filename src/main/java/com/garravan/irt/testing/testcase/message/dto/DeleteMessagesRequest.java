package com.garravan.irt.testing.testcase.message.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Deletes the messages of a message group, optionally with the test run results related to them.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class DeleteMessagesRequest {

    private String groupId;
    private boolean deleteRelatedTestRunResults;
}
