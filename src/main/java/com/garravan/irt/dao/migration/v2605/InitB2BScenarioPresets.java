/*
 * Builds one preset for each organization it is called for. processForOrganization delegates to
 * createBasicOverviewPreset, which fills a B2BScenarioPreset with the organization id, a fixed
 * name, the STANDARD_PRESET type, organization-default enabled and the fixed column list. It
 * serializes that list to a JSON string with the qualified mapper and then inserts the preset
 * through the DAO.
 */
package com.garravan.irt.dao.migration.v2605;

import com.garravan.irt.common.model.B2BScenarioPreset;
import com.garravan.irt.common.model.enumeration.B2BScenarioPresetType;
import com.garravan.irt.dao.daowrapper.B2BScenarioPresetDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Data migration that installs the {@code Basic Overview} standard preset for each organization.
 */
@Slf4j
@Service
public class InitB2BScenarioPresets extends DataMigration {

    /**
     * Handed to the DataMigration base class through getPropertyName.
     */
    private static final String PROPERTY_NAME = "b2bScenarioPresetsInitialized";
    /**
     * Stored as the preset name of every preset this class inserts.
     */
    private static final String BASIC_OVERVIEW_PRESET_NAME = "Basic Overview";

    /**
     * Column identifiers in display order. List.of keeps that order, and Jackson writes the list
     * as a JSON array, so the payload begins ["B2B_SCENARIO_NAME","AGREEMENT_NAME", and ends with
     * "MODIFICATION_DATE"]. List.of also makes the list immutable and rejects null elements.
     */
    private static final List<String> BASIC_OVERVIEW_COLUMNS = List.of(
        "B2B_SCENARIO_NAME",
        "AGREEMENT_NAME",
        "AGREEMENT_TEMPLATE_NAME",
        "AGREEMENT_TEMPLATE_VERSION",
        "TRADING_PARTNER_NAME",
        "TRADING_PARTNER_COUNTRY",
        "COMMUNICATION_PARTNER_NAME",
        "COMMUNICATION_PARTNER_COUNTRY",
        "COMPANY_OR_SUBSIDIARY_NAME",
        "COMPANY_OR_SUBSIDIARY_COUNTRY",
        "DIRECTION",
        "ACTIVATED",
        "UPDATE_STATUS",
        "PD_PARTNER",
        "INITIATOR",
        "SENDER_COMMUNICATION_CHANNEL_NAME",
        "SENDER_SYSTEM_PURPOSE",
        "SENDER_ADAPTER_TYPE",
        "SENDER_TYPE_SYSTEM",
        "SENDER_TYPE_SYSTEM_VERSION",
        "SENDER_DOCUMENT_STANDARD",
        "SENDER_MESSAGE_TYPE",
        "SENDER_MESSAGE_VERSION",
        "SENDER_PAYLOAD_ARCHIVED",
        "REACTOR",
        "RECEIVER_COMMUNICATION_CHANNEL_NAME",
        "RECEIVER_SYSTEM_PURPOSE",
        "RECEIVER_ADAPTER_TYPE",
        "RECEIVER_TYPE_SYSTEM",
        "RECEIVER_TYPE_SYSTEM_VERSION",
        "RECEIVER_DOCUMENT_STANDARD",
        "RECEIVER_MESSAGE_TYPE",
        "RECEIVER_MESSAGE_VERSION",
        "RECEIVER_PAYLOAD_ARCHIVED",
        "INITIATOR_SENDER_ID",
        "INITIATOR_SENDER_QUALIFIER",
        "INITIATOR_RECEIVER_ID",
        "INITIATOR_RECEIVER_QUALIFIER",
        "REACTOR_SENDER_ID",
        "REACTOR_SENDER_QUALIFIER",
        "REACTOR_RECEIVER_ID",
        "REACTOR_RECEIVER_QUALIFIER",
        "MAIN_IFLOW_TECHNICAL_NAME",
        "MAIN_IFLOW_RUNTIME_STATUS",
        "MAIN_IFLOW_RUNTIME_VERSION",
        "MAIN_IFLOW_DESIGN_VERSION",
        "PRE_IFLOW_TECHNICAL_NAME",
        "PRE_IFLOW_RUNTIME_STATUS",
        "PRE_IFLOW_RUNTIME_VERSION",
        "PRE_IFLOW_DESIGN_VERSION",
        "POST_IFLOW_TECHNICAL_NAME",
        "POST_IFLOW_RUNTIME_STATUS",
        "POST_IFLOW_RUNTIME_VERSION",
        "POST_IFLOW_DESIGN_VERSION",
        "MAG_NAME",
        "MAG_NEWEST_DESIGN_STATUS",
        "MAG_ASSIGNED_STATUS",
        "MAG_NEWEST_DESIGN_VERSION",
        "MAG_ASSIGNED_VERSION",
        "SENDER_MIG_NAME",
        "SENDER_MIG_NEWEST_DESIGN_STATUS",
        "SENDER_MIG_ASSIGNED_STATUS",
        "SENDER_MIG_NEWEST_DESIGN_VERSION",
        "SENDER_MIG_ASSIGNED_VERSION",
        "RECEIVER_MIG_NAME",
        "RECEIVER_MIG_NEWEST_DESIGN_STATUS",
        "RECEIVER_MIG_ASSIGNED_STATUS",
        "RECEIVER_MIG_NEWEST_DESIGN_VERSION",
        "RECEIVER_MIG_ASSIGNED_VERSION",
        "AGENT_TEST_CASES_COUNT",
        "LINKED_TEST_CASES_COUNT",
        "RECORDING_REQUESTS_COUNT",
        "LAST_SYNC_DATE",
        "MODIFICATION_DATE"
    );

    private final B2BScenarioPresetDao b2bScenarioPresetDao;
    /**
     * Injected with the qualifier jsonObjectMapper, so this class uses that named bean, whereas
     * the other migrations here take an unqualified ObjectMapper.
     */
    private final ObjectMapper objectMapper;

    public InitB2BScenarioPresets(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        B2BScenarioPresetDao b2bScenarioPresetDao,
        @Qualifier("jsonObjectMapper") ObjectMapper objectMapper
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.b2bScenarioPresetDao = b2bScenarioPresetDao;
        this.objectMapper = objectMapper;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        log.debug("Seeding B2B scenario presets for organization {}", organizationId);
        // Logged at debug before and at info after, so the info line appears only if serialization
        // and insert did not throw.
        createBasicOverviewPreset(organizationId, batchMode);
        log.info("B2B scenario presets seeded for organization {}", organizationId);
    }

    private void createBasicOverviewPreset(String organizationId, boolean batchMode) {
        B2BScenarioPreset b2bScenarioPreset = new B2BScenarioPreset();
        b2bScenarioPreset.setOrganizationId(organizationId);
        b2bScenarioPreset.setPresetName(BASIC_OVERVIEW_PRESET_NAME);
        // The type and the default flag are fixed values, the same for every organization.
        b2bScenarioPreset.setPresetType(B2BScenarioPresetType.STANDARD_PRESET);
        b2bScenarioPreset.setOrganizationDefaultEnabled(true);
        // The record holds the columns as a JSON string rather than a list, so the column order is
        // kept only through that serialized array.
        b2bScenarioPreset.setColumnsPayload(serializeColumns(BASIC_OVERVIEW_COLUMNS));
        // batchMode is passed through unchanged, so the DAO decides its effect.
        b2bScenarioPresetDao.insert(b2bScenarioPreset, batchMode);
    }

    /**
     * Turns a column list into a JSON array string. A JacksonException is rethrown as a
     * RuntimeException with the cause kept, which stops the preset from being created before any
     * insert happens.
     */
    private String serializeColumns(List<String> columns) {
        try {
            return objectMapper.writeValueAsString(columns);
        } catch (JacksonException e) {
            throw new RuntimeException("Failed to serialize columns " +
                "for preset", e);
        }
    }
}
