package com.garravan.irt.testing.testcase.message.dto;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Copies the messages of a message group into other test cases.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CopyMessagesRequest {

    private String groupId;
    private List<String> testCaseIds;
}
