package com.garravan.irt.dao.service;

import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.testingtool.ScenarioMapping;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.exception.ApplicationDaoException;

import java.util.ArrayList;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Reads the scenario mapping of an organization: the party and business component names of a
 * source system with their names on a target system, used when test cases recorded on one system
 * run on another. It is stored as JSON in the organization property "scenarioMapping".
 */
@Service
@RequiredArgsConstructor
public class ScenarioMappingSearchService {

    static final String SCENARIO_MAPPING_PROPERTY = "scenarioMapping";

    private static final JsonMapper JSON_MAPPER = JsonMapper.builder()
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build();

    private final PropertyDao propertyDao;

    /**
     * The organization's scenario mapping; an empty one (every name maps to itself) when none is
     * stored.
     */
    public ScenarioMapping getScenarioMapping(String organizationId, boolean batchMode) {
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, SCENARIO_MAPPING_PROPERTY, batchMode);
        if (property == null || StringUtils.isBlank(property.getValue())) {
            return new ScenarioMapping(organizationId, new ArrayList<>());
        }
        try {
            ScenarioMapping scenarioMapping = JSON_MAPPER.readValue(property.getValue(), ScenarioMapping.class);
            scenarioMapping.setOrganizationId(organizationId);
            return scenarioMapping;
        } catch (JacksonException e) {
            throw new ApplicationDaoException("Can't read the scenario mapping of organization " + organizationId, e);
        }
    }
}
