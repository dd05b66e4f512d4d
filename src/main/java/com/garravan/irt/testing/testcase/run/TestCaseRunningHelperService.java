package com.garravan.irt.testing.testcase.run;

import com.garravan.irt.common.model.TestMessageGroupData;

import java.util.Comparator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Builds the list of messages the route sends for one system when the whole test case is run.
 */
@Slf4j
@Service("testCaseRunningHelperService")
public class TestCaseRunningHelperService {

    /**
     * All selected messages in group order, each carrying the polling choice of the request.
     */
    public List<TestMessageGroupData> getSendMessageDataList(@Header("testMessageGroupDataList") List<TestMessageGroupData> testMessageGroupDataList,
                                                             @Header("disableAutomaticPolling") Boolean disableAutomaticPolling) {
        if (CollectionUtils.isEmpty(testMessageGroupDataList)) {
            return List.of();
        }
        testMessageGroupDataList.forEach(data -> data.setDisableAutomaticPolling(Boolean.TRUE.equals(disableAutomaticPolling)));
        return testMessageGroupDataList.stream()
            .sorted(Comparator.comparing(TestMessageGroupData::getMessageGroupId, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(TestMessageGroupData::getOrderNumber, Comparator.nullsLast(Comparator.naturalOrder())))
            .toList();
    }
}
