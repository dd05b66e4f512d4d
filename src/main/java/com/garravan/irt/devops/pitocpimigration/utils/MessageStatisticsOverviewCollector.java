package com.garravan.irt.devops.pitocpimigration.utils;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.devops.pitocpimigration.dto.ReceiverData;
import com.garravan.irt.pro.exception.ProApiException;
import com.garravan.irt.pro.messagestatistics.MessageStatisticsQueryClient;
import com.garravan.irt.pro.messagestatistics.dto.MessageStatisticsQueryResults;
import com.garravan.irt.pro.messagestatistics.dto.ResultData;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Component;

/**
 * Reads the message statistics of PI systems from their message overview servlet (sender/receiver view, detailed
 * statuses) and finds the statistics of one receiver of a PI object for the landscape report.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class MessageStatisticsOverviewCollector {

    /**
     * The sender/receiver view of the message overview of the adapter engine.
     */
    static final String SENDER_RECEIVER_VIEW = "SR_ENTRY_VIEW_XPI";
    static final String SENDER_PARTY_COLUMN = "Sender Party";
    static final String SENDER_COMPONENT_COLUMN = "Sender Component";
    static final String RECEIVER_PARTY_COLUMN = "Receiver Party";
    static final String RECEIVER_COMPONENT_COLUMN = "Receiver Component";
    static final String SCENARIO_IDENTIFIER_COLUMN = "Scenario Identifier";

    /**
     * The message status columns of the statistics, named as the report columns that show them.
     */
    static final List<MigrationOverviewReportColumn> STATUS_COLUMNS = List.of(
        MigrationOverviewReportColumn.SUCCESSFUL,
        MigrationOverviewReportColumn.SYSTEM_ERROR,
        MigrationOverviewReportColumn.WAITING,
        MigrationOverviewReportColumn.TO_BE_DELIVERED,
        MigrationOverviewReportColumn.DELIVERING,
        MigrationOverviewReportColumn.HOLDING,
        MigrationOverviewReportColumn.COPIED,
        MigrationOverviewReportColumn.CANCELED_WITH_ERRORS
    );

    private final AgentDao agentDao;
    private final MessageStatisticsQueryClient messageStatisticsQueryClient;

    /**
     * The statistics of each agent, by agent id. A failure for one agent stops the whole collection.
     */
    public Map<String, List<Map<String, String>>> buildMessageStatistics(List<String> agentIds, String intervalType, String organizationId) {
        Map<String, List<Map<String, String>>> agentIdToMessageStatistics = new HashMap<>();
        for (String agentId : agentIds) {
            agentIdToMessageStatistics.put(agentId, buildMessageStatistics(agentId, intervalType, organizationId));
        }
        return agentIdToMessageStatistics;
    }

    /**
     * One row per sender/receiver combination of the agent's PI system, each as column name to value. The status
     * counts of the monthly intervals the interval type covers (the latest ones) are added up.
     */
    public List<Map<String, String>> buildMessageStatistics(String agentId, String intervalType, String organizationId) {
        log.debug("#buildMessageStatistics: agentId = {}, intervalType = {}, organizationId = {}", agentId, intervalType, organizationId);
        StatisticsInterval statisticsInterval = StatisticsInterval.of(intervalType);
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Can't find agent by id %s", agentId));
        }
        ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
        try {
            String component = messageStatisticsQueryClient.getPiComponent(connectionProperties);
            if (component == null) {
                throw new ProApiException(String.format("The message overview of system %s names no adapter engine component", agent.getSystemId()));
            }
            List<Map<String, String>> intervals = new ArrayList<>(CollectionUtils.emptyIfNull(
                messageStatisticsQueryClient.getMonthlyTimeIntervals(connectionProperties, component, SENDER_RECEIVER_VIEW).getIntervals()
            ));
            // "yyyy-MM-dd HH:mm:ss.S" begins sort as text; the latest intervals are at the end
            intervals.sort(Comparator.comparing(interval -> StringUtils.defaultString(interval.get("Begin"))));
            List<Map<String, String>> selectedIntervals =
                intervals.subList(Math.max(0, intervals.size() - statisticsInterval.getMonths()), intervals.size());

            Map<Map<String, String>, Map<String, String>> keyToStatistics = new LinkedHashMap<>();
            for (Map<String, String> interval : selectedIntervals) {
                MessageStatisticsQueryResults results = messageStatisticsQueryClient.getMessageStatisticsQueryResults(
                    connectionProperties, component, SENDER_RECEIVER_VIEW, interval.get("Begin"), interval.get("End"), "true"
                );
                addUpRows(keyToStatistics, results.getResultData());
            }
            return new ArrayList<>(keyToStatistics.values());
        } catch (IOException | URISyntaxException ex) {
            throw new ProApiException(
                String.format("Can't read message statistics of system %s: %s", agent.getSystemId(), ex.getMessage()), ex
            );
        }
    }

    /**
     * The added-up statuses of the statistics rows of one receiver of the object: the rows of the agent whose
     * sender party and component are the object's sender ones in the overview values and whose receiver party and
     * component are the receiver's. The scenario identifier is compared too, for objects other than receiver
     * determinations, when the statistics name one. Empty when no row matches.
     */
    public Optional<Map<String, String>> filterMessageStatistics(
        Map<String, List<Map<String, String>>> agentIdToMessageStatisticsMap,
        Map<MigrationOverviewReportColumn, String> overviewValues,
        String agentId,
        String scenarioId,
        IntegrationObjectType objectType,
        ProcessingType scenarioType,
        ReceiverData receiverData
    ) {
        List<Map<String, String>> messageStatistics = agentIdToMessageStatisticsMap.get(agentId);
        if (CollectionUtils.isEmpty(messageStatistics)) {
            return Optional.empty();
        }
        boolean compareScenario = StringUtils.isNotBlank(scenarioId) && !IntegrationObjectType.RECEIVER_DETERMINATION.equals(objectType);

        Map<String, Long> statusToCount = new LinkedHashMap<>();
        boolean matched = false;
        for (Map<String, String> row : messageStatistics) {
            boolean rowMatches = sameValue(row.get(SENDER_PARTY_COLUMN), overviewValues.get(MigrationOverviewReportColumn.SENDER_PARTY))
                && sameValue(row.get(SENDER_COMPONENT_COLUMN), overviewValues.get(MigrationOverviewReportColumn.SENDER_SYSTEM))
                && sameValue(row.get(RECEIVER_PARTY_COLUMN), receiverData.getPartyID())
                && sameValue(row.get(RECEIVER_COMPONENT_COLUMN), receiverData.getReceiverSystem())
                && (!compareScenario || StringUtils.isBlank(row.get(SCENARIO_IDENTIFIER_COLUMN))
                    || scenarioId.equals(row.get(SCENARIO_IDENTIFIER_COLUMN)));
            if (!rowMatches) {
                continue;
            }
            matched = true;
            for (MigrationOverviewReportColumn statusColumn : STATUS_COLUMNS) {
                statusToCount.merge(statusColumn.getColumnName(), NumberUtils.toLong(row.get(statusColumn.getColumnName())), Long::sum);
            }
        }
        if (!matched) {
            log.debug("#filterMessageStatistics: no statistics for agent {}, receiver {} (scenario type {})",
                agentId, receiverData.getChannelID(), scenarioType);
            return Optional.empty();
        }
        Map<String, String> statistics = new LinkedHashMap<>();
        statusToCount.forEach((status, count) -> statistics.put(status, String.valueOf(count)));
        return Optional.of(statistics);
    }

    /**
     * Adds the rows of one interval to the rows gathered so far: rows with the same values outside the status
     * columns are one row whose status counts are added up.
     */
    private static void addUpRows(Map<Map<String, String>, Map<String, String>> keyToStatistics, ResultData resultData) {
        if (resultData == null || resultData.getColumnNames() == null || resultData.getRowValues() == null) {
            return;
        }
        List<String> columnNames = resultData.getColumnNames();
        for (List<String> rowValues : resultData.getRowValues()) {
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < columnNames.size(); i++) {
                row.put(columnNames.get(i), rowValues != null && i < rowValues.size() ? rowValues.get(i) : null);
            }
            Map<String, String> key = new LinkedHashMap<>(row);
            STATUS_COLUMNS.forEach(statusColumn -> key.remove(statusColumn.getColumnName()));

            Map<String, String> statistics = keyToStatistics.get(key);
            if (statistics == null) {
                keyToStatistics.put(key, row);
                continue;
            }
            for (MigrationOverviewReportColumn statusColumn : STATUS_COLUMNS) {
                String columnName = statusColumn.getColumnName();
                if (row.containsKey(columnName) || statistics.containsKey(columnName)) {
                    long sum = NumberUtils.toLong(statistics.get(columnName)) + NumberUtils.toLong(row.get(columnName));
                    statistics.put(columnName, String.valueOf(sum));
                }
            }
        }
    }

    /**
     * Blank values (no party) are equal to each other.
     */
    private static boolean sameValue(String statisticsValue, String objectValue) {
        return StringUtils.defaultString(statisticsValue).trim().equals(StringUtils.defaultString(objectValue).trim());
    }

    /**
     * The interval types of the report request: how many of the latest monthly intervals are added up. Without a
     * type the last month is taken.
     */
    enum StatisticsInterval {
        LAST_MONTH(1),
        LAST_3_MONTHS(3),
        LAST_6_MONTHS(6),
        LAST_YEAR(12);

        private final int months;

        StatisticsInterval(int months) {
            this.months = months;
        }

        int getMonths() {
            return months;
        }

        static StatisticsInterval of(String intervalType) {
            if (StringUtils.isBlank(intervalType)) {
                return LAST_MONTH;
            }
            for (StatisticsInterval statisticsInterval : values()) {
                if (statisticsInterval.name().equalsIgnoreCase(intervalType.trim())) {
                    return statisticsInterval;
                }
            }
            throw new ApplicationException(String.format("Unknown interval type %s", intervalType));
        }
    }
}
