package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.model.MessageRun;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for message run rows; statements in the XML file of the same name.
 */
@Mapper
public interface MessageRunMapper {

    int insert(MessageRun messageRun);

    int insertForInboundMessagesOfTestRun(String testRunId);

    MessageRun selectByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId);

    int update(MessageRun messageRun);

    List<MessageRun> searchByCriteria(MessageRunSearchCriteria criteria);

    int deleteLinksBetweenMessageRunAndTestRunResultByMessageRunIds(List<String> messageRunIds);

    int deleteByIds(List<String> ids);

    int deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds(List<String> testRunResultIds);

    int addLinkBetweenMessageRunAndTestRunResult(String messageRunId, String testRunResultId);
}
