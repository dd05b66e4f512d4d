/*
 * Stores and reads one PI-to-CPI migration configuration per organization, kept as a JSON payload
 * in an external configuration store entry of type PI_TO_CPI_MIGRATION_CONFIG. Saving validates
 * the agent ids against the organization's PRO and CPI agents and checks the module replacements,
 * then serializes the configuration and either updates the existing entry or inserts a new one.
 * Reading deserializes the payload and builds a response. The response resolves agent ids to Agent
 * objects, aligns the parameter value replacement table with the PI and CPI development agents
 * still present, and drops module replacements whose scripts are gone or sit on other agents. SWC
 * names for a PI agent can also be listed in sorted order.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.SwcMappingServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationConfiguration;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.dto.ParameterValueReplacementTable;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationConfigurationResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Service
@RequiredArgsConstructor
@Slf4j
public class MigrationConfigurationService {

    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final SwcMappingServiceFacade swcMappingServiceFacade;
    /**
     * The same mapper writes the payload on save and reads it on get, so the stored JSON always
     * matches the MigrationConfiguration shape. Failures surface as the unchecked
     * JacksonException.
     */
    private final ObjectMapper jsonObjectMapper;

    /**
     * Returns an empty response when the organization has no stored entry. Agent ids that no
     * longer match a PRO or CPI agent of the organization are silently left out instead of being
     * reported.
     */
    public MigrationConfigurationResponse getMigrationConfiguration(String organizationId) {
        log.debug("#getMigrationConfiguration(String organizationId): {}", organizationId);
        boolean batchMode = false;
        ExternalConfigurationStoreEntry externalConfigurationStoreEntry = getMigrationConfigurationExternalConfigurationStoreEntry(
            organizationId,
            batchMode
        );
        if (externalConfigurationStoreEntry == null) {
            return new MigrationConfigurationResponse();
        }
        try {
            MigrationConfiguration migrationConfiguration = jsonObjectMapper.readValue(
                externalConfigurationStoreEntry.getPayload(),
                MigrationConfiguration.class
            );
            MigrationConfigurationResponse migrationConfigurationResponse = new MigrationConfigurationResponse();
            Map<String, Agent> allAgentsMap = getAgentsMap(organizationId, batchMode);
            // Collects the PI and CPI development agent ids that resolved to agents. These ids are
            // the column keys of the parameter value replacement table, and production agents are
            // deliberately not added.
            List<String> agentIdsUsedForParameterValueReplacementTable = new ArrayList<>();
            for (String agentId : migrationConfiguration.getPiAgentIds()) {
                if (allAgentsMap.containsKey(agentId)) {
                    migrationConfigurationResponse.getPiAgents().add(allAgentsMap.get(agentId));
                    agentIdsUsedForParameterValueReplacementTable.add(agentId);
                }
            }
            for (String agentId : migrationConfiguration.getCpiDevelopmentAgentIds()) {
                if (allAgentsMap.containsKey(agentId)) {
                    migrationConfigurationResponse.getCpiDevelopmentAgents().add(allAgentsMap.get(agentId));
                    agentIdsUsedForParameterValueReplacementTable.add(agentId);
                }
            }
            for (String agentId : migrationConfiguration.getCpiProductionAgentIds()) {
                if (allAgentsMap.containsKey(agentId)) {
                    migrationConfigurationResponse.getCpiProductionAgents().add(allAgentsMap.get(agentId));
                }
            }
            ParameterValueReplacementTable parameterValueReplacementTable = migrationConfiguration.getParameterValueReplacementTable();
            // keep agents used on PI and CPI development side, ignore agents used only on CPI production side
            for (ParameterValueReplacementTable.Row row : parameterValueReplacementTable.getRows()) {
                // Example: a row with keys A, B, C and used ids [A, D] becomes {A} after removal
                // and then {A, D} with an empty cell for D. A's existing cell stays as it was
                // because putIfAbsent does not overwrite.
                row.entrySet()
                    .removeIf(
                        entry -> !agentIdsUsedForParameterValueReplacementTable.contains(entry.getKey())
                    );
                // add empty cells for new selected agents (and migration configuration was created earlier when agent was not selected)
                for (String agentId : agentIdsUsedForParameterValueReplacementTable) {
                    row.putIfAbsent(agentId, new ParameterValueReplacementTable.Cell());
                }
            }
            migrationConfigurationResponse.setParameterValueReplacementTable(parameterValueReplacementTable);
            // Only the CPI development agents that resolved are passed, so a replacement whose
            // script is on a production or unknown agent is filtered out.
            List<ModuleReplacement> filteredModuleReplacementList = getAndFilterModuleReplacementList(
                migrationConfiguration,
                Utils.getValuesList(migrationConfigurationResponse.getCpiDevelopmentAgents(), AbstractEntity::getId),
                organizationId,
                batchMode
            );
            migrationConfigurationResponse.setModuleReplacements(filteredModuleReplacementList);
            migrationConfigurationResponse.setEnableB2bMigration(migrationConfiguration.isEnableB2bMigration());
            migrationConfigurationResponse.setEnableDeployMainIflow(migrationConfiguration.isEnableDeployMainIflow());
            migrationConfigurationResponse.setEnableActivateAgreement(migrationConfiguration.isEnableActivateAgreement());
            migrationConfigurationResponse.setPiAgentIdToSwcNames(migrationConfiguration.getPiAgentIdToSwcNames());
            migrationConfigurationResponse.setLocationId(migrationConfiguration.getLocationId());
            return migrationConfigurationResponse;
        } catch (JacksonException ex) {
            throw new ApplicationException("Can't deserialize migrationConfiguration from json: ", ex);
        }
    }

    /**
     * The lookup and the following update or insert run inside one Spring transaction.
     */
    @Transactional
    public void saveMigrationConfiguration(MigrationConfiguration migrationConfiguration, String organizationId) {
        log.debug(
            "#saveMigrationConfiguration(MigrationConfiguration migrationConfiguration, String organizationId): {}, {}",
            migrationConfiguration,
            organizationId
        );
        boolean batchMode = false;
        // Validation runs before anything is written, so an invalid configuration throws and
        // leaves the stored entry unchanged.
        validateMigrationConfiguration(migrationConfiguration, organizationId, batchMode);
        byte[] payload = serializeMigrationConfiguration(migrationConfiguration);
        ExternalConfigurationStoreEntry externalConfigurationStoreEntry = getMigrationConfigurationExternalConfigurationStoreEntry(
            organizationId,
            batchMode
        );
        // Reuses the first existing entry, so repeated saves overwrite it instead of adding more
        // entries. The payload size is set alongside the bytes each time.
        if (externalConfigurationStoreEntry != null) {
            externalConfigurationStoreEntry.setPayload(payload);
            externalConfigurationStoreEntry.setPayloadSize(payload.length);
            externalConfigurationStoreEntryDao.update(externalConfigurationStoreEntry, batchMode);
        } else {
            externalConfigurationStoreEntry = new ExternalConfigurationStoreEntry();
            externalConfigurationStoreEntry.setOrganizationId(organizationId);
            externalConfigurationStoreEntry.setEntryType(ExternalConfigurationStoreEntryType.PI_TO_CPI_MIGRATION_CONFIG);
            externalConfigurationStoreEntry.setPayload(payload);
            externalConfigurationStoreEntry.setPayloadSize(payload.length);
            externalConfigurationStoreEntryDao.insert(externalConfigurationStoreEntry, batchMode);
        }
    }

    public List<String> getAllSwcNamesByPiAgentId(String piAgentId, String organizationId) {
        log.debug("#getAllSwcNamesByPiAgentId: piAgentId = {}, organizationId = {}", piAgentId, organizationId);
        Map<String, String> swcIdToSwcNameMapFromDB = swcMappingServiceFacade.getSwcIdToSwcNameMapFromDB(piAgentId, organizationId, false);
        // Names are sorted in natural String order, which is case-sensitive, and duplicate names
        // from different SWC ids are kept.
        return swcIdToSwcNameMapFromDB.values().stream().sorted().toList();
    }

    /**
     * Returns the first matching entry, or null when there is none. Callers treat null as "no
     * configuration saved yet".
     */
    private ExternalConfigurationStoreEntry getMigrationConfigurationExternalConfigurationStoreEntry(
        String organizationId,
        boolean batchMode
    ) {
        ExternalConfigurationStoreEntrySearchCriteria externalConfigurationStoreEntrySearchCriteria =
            new ExternalConfigurationStoreEntrySearchCriteria(organizationId);
        externalConfigurationStoreEntrySearchCriteria.setEntryType(ExternalConfigurationStoreEntryType.PI_TO_CPI_MIGRATION_CONFIG);
        List<ExternalConfigurationStoreEntry> foundExternalConfigurationStoreEntries = externalConfigurationStoreEntryDao.searchByCriteria(
            externalConfigurationStoreEntrySearchCriteria,
            batchMode
        );
        return foundExternalConfigurationStoreEntries.stream().findFirst().orElse(null);
    }

    private byte[] serializeMigrationConfiguration(MigrationConfiguration migrationConfiguration) {
        try {
            return jsonObjectMapper.writeValueAsBytes(migrationConfiguration);
        } catch (JacksonException ex) {
            throw new ApplicationException("Can't serialize migrationConfiguration to json: ", ex);
        }
    }

    /**
     * The two non-empty checks for PI and CPI development ids run first. All other problems are
     * collected and thrown together as one ApplicationException joined by "; ", for example "Can't
     * find PRO agent with id 'x'; Row 2 has empty Module Name". Production agent ids carry no
     * non-empty check.
     */
    private void validateMigrationConfiguration(MigrationConfiguration migrationConfiguration, String organizationId, boolean batchMode) {
        Assert.notEmpty(migrationConfiguration.getPiAgentIds(), "PiAgentIds should not be empty");
        Assert.notEmpty(migrationConfiguration.getCpiDevelopmentAgentIds(), "CpiDevelopmentAgentIds should not be empty");
        List<String> validationErrors = new ArrayList<>();
        Map<String, Agent> agentMap = getAgentsMap(organizationId, batchMode);
        validateAgentIds(agentMap, migrationConfiguration.getPiAgentIds(), Platform.PRO, false, validationErrors);
        validateAgentIds(agentMap, migrationConfiguration.getCpiDevelopmentAgentIds(), Platform.CPI, false, validationErrors);
        validateAgentIds(agentMap, migrationConfiguration.getCpiProductionAgentIds(), Platform.CPI, true, validationErrors);
        validateModuleReplacements(migrationConfiguration.getModuleReplacements(), validationErrors);
        if (CollectionUtils.isNotEmpty(validationErrors)) {
            throw new ApplicationException(StringUtils.join(validationErrors, "; "));
        }
    }

    /**
     * An id is rejected when it is unknown or belongs to another platform. With onlyProduction, a
     * known agent must also be flagged as a production system. Each failing id adds its own
     * message.
     */
    private void validateAgentIds(
        Map<String, Agent> agentMap,
        List<String> agentIds,
        Platform platform,
        boolean onlyProduction,
        List<String> validationErrors
    ) {
        for (String agentId : agentIds) {
            Agent agent = agentMap.get(agentId);
            if (agent == null || !platform.equals(agent.getPlatform())) {
                validationErrors.add(String.format("Can't find %s agent with id '%s'", platform, agentId));
            } else if (onlyProduction && !agent.getDeserializedAdditionalData().isProductionSystem()) {
                validationErrors.add(String.format("Agent %s (%s) is not production system", agent.getSystemId(), agent.getId()));
            }
        }
    }

    /**
     * A row with a missing module name or script gets an error and is left out of the duplicate
     * check, so a row never gets a duplicate error on top. Row numbers in messages are 1-based.
     */
    private void validateModuleReplacements(List<ModuleReplacement> moduleReplacements, List<String> validationErrors) {
        List<ModuleReplacement> filteredModuleReplacements = new ArrayList<>();
        // validate each module
        for (int i = 0; i < moduleReplacements.size(); i++) {
            ModuleReplacement moduleReplacement = moduleReplacements.get(i);
            if (StringUtils.isEmpty(moduleReplacement.getModuleName())) {
                validationErrors.add(String.format("Row %d has empty Module Name", i + 1));
            } else if (moduleReplacement.getCpiScript() == null) {
                validationErrors.add(String.format("CPI Script is not selected for module '%s'", moduleReplacement.getModuleName()));
            } else {
                filteredModuleReplacements.add(moduleReplacement);
            }
        }
        // check each module is mapped to only one script per agent
        Map<ModuleReplacement.Key, List<ModuleReplacement>> keyToModuleReplacementsMap = Utils.buildMultiValueMapFromList(
            filteredModuleReplacements,
            moduleReplacement -> new ModuleReplacement.Key(
                moduleReplacement.getModuleName(),
                moduleReplacement.getCpiScript().getAgentSystemId()
            ),
            Function.identity()
        );
        for (var entry : keyToModuleReplacementsMap.entrySet()) {
            ModuleReplacement.Key key = entry.getKey();
            List<ModuleReplacement> moduleReplacementsWithSameKey = entry.getValue();
            if (CollectionUtils.size(moduleReplacementsWithSameKey) > 1) {
                validationErrors.add(
                    String.format(
                        "Module '%s' should be mapped with only one script on the agent '%s', but it has %d mappings",
                        key.getModuleName(),
                        key.getCpiAgentSystemId(),
                        CollectionUtils.size(moduleReplacementsWithSameKey)
                    )
                );
            }
        }
    }

    /**
     * Loads only the organization's PRO and CPI agents and keys them by entity id. Passwords are
     * replaced by a stub because these agents end up in the response.
     */
    private Map<String, Agent> getAgentsMap(String organizationId, boolean batchMode) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(Arrays.asList(Platform.PRO, Platform.CPI));
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        agents.forEach(Agent::replacePasswordByStub);
        return Utils.buildIdToObjectMap(agents, AbstractEntity::getId);
    }

    /**
     * Looks up the alive actual versions of all referenced scripts and script collections in one
     * query. A replacement is kept only if its script's agent is among the given CPI development
     * agents and both its script collection group id and its script group id were found. For
     * example, a replacement whose script collection no longer exists is dropped.
     */
    private List<ModuleReplacement> getAndFilterModuleReplacementList(
        MigrationConfiguration migrationConfiguration,
        List<String> cpiDevelopmentAgentIds,
        String organizationId,
        boolean batchMode

    ) {
        List<ModuleReplacement> moduleReplacements = migrationConfiguration.getModuleReplacements();

        // Every stored replacement is expected to have a CPI script, which the save-side
        // validation requires.
        List<String> scriptCollectionGroupIds = moduleReplacements.stream()
            .map(moduleReplacement -> moduleReplacement.getCpiScript().getScriptCollectionGroupId())
            .collect(Collectors.toList());

        List<String> scriptGroupIds = moduleReplacements.stream()
            .map(moduleReplacement -> moduleReplacement.getCpiScript().getScriptGroupId())
            .collect(Collectors.toList());

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        // The union concatenates both id lists, keeping duplicates, so one search covers both
        // tracked object types.
        trackedObjectSearchCriteria.setGroupIds(ListUtils.union(scriptCollectionGroupIds, scriptGroupIds));
        trackedObjectSearchCriteria.setObjectTypes(Arrays.asList(TrackedObjectType.SCRIPT_COLLECTION, TrackedObjectType.SCRIPT));
        trackedObjectSearchCriteria.useAliveActualVersion();

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // Group ids of the objects actually found. The filter below checks membership in this list
        // for each replacement.
        List<String> groupIds = Utils.getValuesList(trackedObjects, TrackedObject::getGroupId);

        return moduleReplacements
            .stream()
            .filter(moduleReplacement ->
                        cpiDevelopmentAgentIds.contains(moduleReplacement.getCpiScript().getAgentId()) &&
                            groupIds.contains(moduleReplacement.getCpiScript().getScriptCollectionGroupId()) &&
                            groupIds.contains(moduleReplacement.getCpiScript().getScriptGroupId())
            )
            .collect(Collectors.toList());
    }
}
