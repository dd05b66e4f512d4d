package com.garravan.irt.testing.testcase.creation.dto;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.enumeration.TestCaseType;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Everything needed to turn grouped, prepared messages into test cases: the messages per test case
 * key (inbound messages with the outbound messages per inbound message id), the agent and its
 * integration object, the test objects to link, and the test case's descriptive data.
 */
@Getter
@Builder
@ToString(exclude = "filteredGroupedMessagesForTestcaseCreation")
public class TestCaseCreationRequest {

    private final Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessagesForTestcaseCreation;
    private final String agentObjectId;
    private final boolean hasConfidentialData;
    private final List<String> testObjectIds;
    private final Agent agent;
    private final String creatorUserName;
    private final String testingTemplateId;
    private final String testcaseTitle;
    private final TestCaseType testcaseType;
    private final String groupId;
    private final String landscapeId;
    private final String archivePath;
    private final SourceOfData sourceOfData;
    private final boolean batchMode;
    private final boolean migratedFromProToCpi;
    private final Date sourcePiTestCaseCreationDate;
}
