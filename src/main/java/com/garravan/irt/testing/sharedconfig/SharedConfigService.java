package com.garravan.irt.testing.sharedconfig;

import com.garravan.irt.common.dto.criteria.ComparisonSettingsSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.ComparisonSettingsData;
import com.garravan.irt.dao.daowrapper.ComparisonSettingsDataDao;
import com.garravan.irt.testing.sharedconfig.dto.CreateSharedConfigRequest;
import com.garravan.irt.testing.sharedconfig.dto.UpdateSharedConfigRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import tools.jackson.databind.json.JsonMapper;

/**
 * Shared comparison settings: configurations stored per test object that override its test
 * configuration for all its test cases, or only for one test case, message or partner.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SharedConfigService {

    private final ComparisonSettingsDataDao comparisonSettingsDataDao;
    private final JsonMapper jsonMapper;

    public List<ComparisonSettingsData> getComparisonSettingsDataListByAgent(ComparisonSettingsSearchCriteria criteria) {
        return comparisonSettingsDataDao.searchByCriteria(criteria, false);
    }

    public ComparisonSettingsData getComparisonSettingsDataById(ComparisonSettingsSearchCriteria criteria) {
        if (criteria.getComparisonSettingsDataId() == null) {
            throw new ApplicationException("Comparison settings id is not set");
        }
        List<ComparisonSettingsData> found = comparisonSettingsDataDao.searchByCriteria(criteria, false);
        if (found.isEmpty()) {
            throw new ApplicationException(String.format("Can't find comparison settings by id %s", criteria.getComparisonSettingsDataId()));
        }
        return found.getFirst();
    }

    @Transactional
    public ComparisonSettingsData createSharedComparisonSettingsConfig(CreateSharedConfigRequest request, String organizationId) {
        ComparisonSettingsData comparisonSettingsData = new ComparisonSettingsData();
        comparisonSettingsData.setOrganizationId(organizationId);
        fill(comparisonSettingsData, request);
        comparisonSettingsDataDao.insert(comparisonSettingsData, false);
        return comparisonSettingsData;
    }

    @Transactional
    public ComparisonSettingsData updateSharedComparisonSettingsConfig(UpdateSharedConfigRequest request, String organizationId) {
        ComparisonSettingsSearchCriteria criteria = new ComparisonSettingsSearchCriteria(organizationId);
        criteria.setComparisonSettingsDataId(request.getId());
        ComparisonSettingsData comparisonSettingsData = getComparisonSettingsDataById(criteria);
        fill(comparisonSettingsData, request);
        comparisonSettingsDataDao.update(comparisonSettingsData, false);
        return comparisonSettingsData;
    }

    @Transactional
    public void deleteSharedComparisonSettingsConfig(List<String> ids, String organizationId) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        comparisonSettingsDataDao.deleteByIdsAndOrganizationId(ids, organizationId, false);
    }

    /**
     * A zip with one JSON file per configuration of the organization, named after its title and id.
     */
    public byte[] buildComparisonSettingsReport(String organizationId) {
        List<ComparisonSettingsData> comparisonSettingsDataList = comparisonSettingsDataDao.searchByCriteria(new ComparisonSettingsSearchCriteria(organizationId), false);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream, StandardCharsets.UTF_8)) {
            for (ComparisonSettingsData comparisonSettingsData : comparisonSettingsDataList) {
                String title = StringUtils.defaultIfBlank(comparisonSettingsData.getTitle(), "comparison-settings").replaceAll("[\\\\/:*?\"<>|]", "_");
                zipOutputStream.putNextEntry(new ZipEntry(String.format("%s_%s.json", title, comparisonSettingsData.getId())));
                Map<String, Object> content = new LinkedHashMap<>();
                content.put("title", comparisonSettingsData.getTitle());
                content.put("agentObjectId", comparisonSettingsData.getAgentObjectId());
                content.put("testCaseId", comparisonSettingsData.getTestCaseId());
                content.put("message", comparisonSettingsData.getMessage());
                content.put("partner", comparisonSettingsData.getPartner());
                content.put("settings", comparisonSettingsData.getDeserializedAdditionalData());
                zipOutputStream.write(jsonMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(content));
                zipOutputStream.closeEntry();
            }
        } catch (IOException ex) {
            throw new ApplicationException("Can't build comparison settings report: " + ex.getMessage(), ex);
        }
        return outputStream.toByteArray();
    }

    /**
     * The most specific configuration of the test object that applies: one for the test case first,
     * then one for both message and partner, then for the message, then for the partner, then one
     * without any restriction. A configuration restricted to a test case, message or partner only
     * applies when it matches. Null when none applies, so the test object's own test configuration
     * is used.
     */
    public ComparisonSettings getMostSuitableComparisonSettings(String message, String partner, String testCaseId, String agentObjectId, boolean batchMode) {
        if (agentObjectId == null) {
            return null;
        }
        List<ComparisonSettingsData> candidates = comparisonSettingsDataDao.selectByAgentObjectId(agentObjectId, batchMode);
        return candidates.stream()
            .filter(data -> data.getTestCaseId() == null || Objects.equals(data.getTestCaseId(), testCaseId))
            .filter(data -> StringUtils.isEmpty(data.getMessage()) || StringUtils.equals(data.getMessage(), message))
            .filter(data -> StringUtils.isEmpty(data.getPartner()) || StringUtils.equals(data.getPartner(), partner))
            .max(Comparator.comparingInt(SharedConfigService::specificity))
            .map(ComparisonSettingsData::getDeserializedAdditionalData)
            .orElse(null);
    }

    private static int specificity(ComparisonSettingsData data) {
        int result = 0;
        if (data.getTestCaseId() != null) {
            result += 4;
        }
        if (StringUtils.isNotEmpty(data.getMessage())) {
            result += 2;
        }
        if (StringUtils.isNotEmpty(data.getPartner())) {
            result += 1;
        }
        return result;
    }

    private static void fill(ComparisonSettingsData comparisonSettingsData, CreateSharedConfigRequest request) {
        if (StringUtils.isBlank(request.getAgentObjectId())) {
            throw new ApplicationException("Test object of the comparison settings is not set");
        }
        comparisonSettingsData.setTitle(request.getTitle());
        comparisonSettingsData.setAgentObjectId(request.getAgentObjectId());
        comparisonSettingsData.setTestCaseId(StringUtils.trimToNull(request.getTestCaseId()));
        comparisonSettingsData.setMessage(StringUtils.trimToNull(request.getMessage()));
        comparisonSettingsData.setPartner(StringUtils.trimToNull(request.getPartner()));
        comparisonSettingsData.setAdditionalData(ComparisonSettingsData.serializeAdditionalData(
            request.getComparisonSettings() != null ? request.getComparisonSettings() : new ComparisonSettingsData.AdditionalData()));
    }
}
