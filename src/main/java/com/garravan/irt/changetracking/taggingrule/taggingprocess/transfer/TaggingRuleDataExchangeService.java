/*
 * Imports, exports and previews tagging rules as JSON exchange objects for one organization.
 * Export loads the chosen rules with their agents, maps them to exchange objects and writes
 * indented UTF-8 JSON. Preview checks that an uploaded payload is valid UTF-8, parses it into a
 * non-empty list and pairs it with that organization's agents grouped by platform, without writing
 * anything. Import validates and maps exchange objects to requests, matches them to stored rules
 * by tag name to split updates from creates, then passes each request to the upsert executor,
 * which shares one text log that is returned to the caller.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer;

import com.garravan.irt.changetracking.taggingrule.domain.TaggingRuleValidator;
import com.garravan.irt.changetracking.taggingrule.dto.TaggingRuleRequest;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.PlatformToSuggestedAgents;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.TaggingRuleDataExchange;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.TaggingRuleDataExchangeMixIn;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.TaggingRuleDataExchangesWithSuggestedAgentsResponse;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.exception.TaggingRuleDataExchangeException;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.mapper.TaggingRuleExportMapper;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.mapper.TaggingRuleImportMapper;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.json.JsonMapper;

@Slf4j
@Service
@RequiredArgsConstructor
public class TaggingRuleDataExchangeService {

    private final TaggingRuleDao taggingRuleDao;
    private final TaggingRuleImportMapper taggingRuleImportMapper;
    /**
     * Receives the shared StringBuilder on every call and appends its own outcome lines, so the
     * import result mixes its messages with the failure lines written here.
     */
    private final TaggingRuleUpsertExecutor taggingRuleUpsertExecutor;
    private final TaggingRuleValidator taggingRuleValidator;
    private final AgentDao agentDao;

    /**
     * Every exchange object is validated before any mapping, lookup or write starts, so a rejected
     * entry stops the whole import with nothing stored. The returned string is the upsert log;
     * empty input produces an empty map and an empty string.
     */
    public String importTaggingRules(List<TaggingRuleDataExchange> taggingRuleDataExchanges, String userTechnicalId, String organizationId, boolean batchMode) {
        log.debug("#importTaggingRules: organizationId={}", organizationId);

        taggingRuleDataExchanges
            .forEach(taggingRuleValidator::validateTaggingRuleDataExchange);
        List<TaggingRuleRequest> taggingRuleRequests = taggingRuleImportMapper
            .mapList(taggingRuleDataExchanges, organizationId, batchMode);
        List<String> tagNames = taggingRuleRequests
            .stream()
            .map(TaggingRuleRequest::getTagName)
            .collect(Collectors.toList());

        // The lookup is limited to this organization and the incoming tag names, so a rule with
        // the same tag name in another organization is never matched.
        TaggingRuleSearchCriteria taggingRuleSearchCriteria = new TaggingRuleSearchCriteria(organizationId);
        taggingRuleSearchCriteria.setTagNames(tagNames);
        List<TaggingRule> taggingRules = taggingRuleDao.searchByCriteria(taggingRuleSearchCriteria, batchMode);
        // Collectors.toMap throws IllegalStateException on duplicate keys, so two stored rules
        // with the same tag name make the import fail before any upsert runs.
        Map<String, TaggingRule> tagNameToTaggingRule = taggingRules
            .stream()
            .collect(Collectors.toMap(TaggingRule::getTagName, Function.identity()));
        EnumMap<TYPE_OF_OPERATION, List<TaggingRuleRequest>> typeOfOperationToTaggingRuleRequests =
            groupRequestsPerOperationType(taggingRuleRequests, tagNameToTaggingRule);

        return executeTaggingRuleUpsert(typeOfOperationToTaggingRuleRequests, userTechnicalId, organizationId, batchMode);
    }

    /**
     * Only builds a preview response: the parsed payload is returned as is, together with agent
     * suggestions, and nothing is saved.
     */
    public TaggingRuleDataExchangesWithSuggestedAgentsResponse transformToTaggingRuleDataExchangesWithSuggestedAgents(byte[] payload, String organizationId, boolean batchMode) {
        log.debug("#importTaggingRules: organizationId={}", organizationId);

        List<TaggingRuleDataExchange> taggingRulesDataExchanges = deserializePayloadToTaggingRuleDataExchanges(payload);
        // The list may repeat a platform once per rule; it serves only as a search filter.
        List<Platform> platforms = taggingRulesDataExchanges
            .stream()
            .map(TaggingRuleDataExchange::getPlatform)
            .collect(Collectors.toList());

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(platforms);
        // Agents are grouped by platform and each group becomes one suggestion entry, so a
        // requested platform with no matching agent simply has no entry in the response.
        List<PlatformToSuggestedAgents> platformsToSuggestedAgents = agentDao
            .searchByCriteria(agentSearchCriteria, batchMode)
            .stream()
            .collect(Collectors.groupingBy(Agent::getPlatform))
            .entrySet()
            .stream()
            .map(this::createPlatformToSuggestedAgents)
            .collect(Collectors.toList());

        return new TaggingRuleDataExchangesWithSuggestedAgentsResponse(taggingRulesDataExchanges, platformsToSuggestedAgents);
    }

    /**
     * EnumMap iterates in enum declaration order, so all updates run before any creates. Each
     * request has its own try block, so one failure is logged and the rest still run. For example,
     * a failing update of tag "A" with message "boom" appends "Failed to update_tagging_rule
     * Tagging Rule: A. Error: boom".
     */
    public String executeTaggingRuleUpsert(
        EnumMap<TYPE_OF_OPERATION, List<TaggingRuleRequest>> typeOfOperationToTaggingRuleRequest,
        String userTechnicalId,
        String organizationId,
        boolean batchMode
    ) {
        StringBuilder resultLog = new StringBuilder();
        typeOfOperationToTaggingRuleRequest.forEach((operationType, taggingRuleRequest) ->
            taggingRuleRequest.forEach(request -> {
                try {
                    taggingRuleUpsertExecutor
                        .processTaggingRuleRequest(operationType, request, userTechnicalId, organizationId, batchMode, resultLog);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    resultLog
                        .append("Failed to ")
                        .append(operationType.toString().toLowerCase())
                        .append(" Tagging Rule: ")
                        .append(request.getTagName())
                        .append(". Error: ")
                        .append(e.getMessage())
                        .append("\n");
                }
            })
        );
        return resultLog.toString();
    }

    /**
     * Agents are initialised in the search so the export mapper can read them from each rule. A
     * serialization error is logged and rethrown as an unchecked RuntimeException.
     */
    public byte[] prepareExport(List<String> taggingRuleIds, String organizationId, boolean batchMode) {
        log.debug("#prepareExport: taggingRuleIds={}, organizationId={}", taggingRuleIds, organizationId);
        TaggingRuleSearchCriteria taggingRuleSearchCriteria = new TaggingRuleSearchCriteria(organizationId);
        taggingRuleSearchCriteria.setTaggingRuleIds(taggingRuleIds);
        taggingRuleSearchCriteria.setInitAgents(true);
        List<TaggingRule> taggingRules = taggingRuleDao.searchByCriteria(taggingRuleSearchCriteria, batchMode);
        TaggingRuleExportMapper taggingRuleExportMapper = new TaggingRuleExportMapper();
        List<TaggingRuleDataExchange> taggingRuleDataExchanges = taggingRuleExportMapper.mapList(taggingRules);

        try {
            // Indented output makes the file readable, and turning off alphabetical sorting keeps
            // properties in the order Jackson takes from the exchange class.
            ObjectMapper objectMapper = JsonMapper.builder()
                .enable(SerializationFeature.INDENT_OUTPUT)
                .disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
                .build();
            String jsonString = objectMapper.writeValueAsString(taggingRuleDataExchanges);
            return jsonString.getBytes(StandardCharsets.UTF_8);
        } catch (JacksonException e) {
            log.error("Error while serializing TaggingRule list to JSON", e);
            throw new RuntimeException("Failed to serialize TaggingRule list to JSON", e);
        }
    }

    /**
     * Turns one platform group into a suggestion holding that platform and the system ids of its
     * agents, in the order the search returned them.
     */
    private PlatformToSuggestedAgents createPlatformToSuggestedAgents(Map.Entry<Platform, List<Agent>> platformToAgents) {
        PlatformToSuggestedAgents platformToSuggestedAgents = new PlatformToSuggestedAgents();
        List<String> agentSystemIds = platformToAgents.getValue()
            .stream()
            .map(Agent::getSystemId)
            .collect(Collectors.toList());
        platformToSuggestedAgents.setAgentSystemIds(agentSystemIds);
        platformToSuggestedAgents.setPlatform(platformToAgents.getKey());
        return platformToSuggestedAgents;
    }

    /**
     * For each request whose tag name matches a stored rule, the stored id is copied onto the
     * request and the request is filed under UPDATE; any other request goes under CREATE. The
     * collect step consumes the whole stream, so the peek runs for every request before grouping.
     * Only keys that have requests appear: if all three requests are new, the map holds just
     * CREATE with three entries.
     */
    private EnumMap<TYPE_OF_OPERATION, List<TaggingRuleRequest>> groupRequestsPerOperationType(
        List<TaggingRuleRequest> taggingRuleRequests,
        Map<String, TaggingRule> tagNameToTaggingRule
    ) {
        EnumMap<TYPE_OF_OPERATION, List<TaggingRuleRequest>> typeOfOperationToTaggingRuleRequests =
            new EnumMap<>(TYPE_OF_OPERATION.class);
        Map<TYPE_OF_OPERATION, List<TaggingRuleRequest>> groupedRequests = taggingRuleRequests
            .stream()
            .peek(request -> {
                if (tagNameToTaggingRule.containsKey(request.getTagName())) {
                    TaggingRule existingRule = tagNameToTaggingRule.get(request.getTagName());
                    request.setId(existingRule.getId());
                }
            })
            .collect(
                Collectors.groupingBy(
                    taggingRuleRequest -> tagNameToTaggingRule.containsKey(taggingRuleRequest.getTagName())
                        ? TYPE_OF_OPERATION.UPDATE_TAGGING_RULE : TYPE_OF_OPERATION.CREATE_TAGGING_RULE
                )
            );

        // Copying into an EnumMap gives the fixed update-then-create iteration order that
        // executeTaggingRuleUpsert relies on.
        typeOfOperationToTaggingRuleRequests.putAll(groupedRequests);
        return typeOfOperationToTaggingRuleRequests;
    }

    /**
     * The UTF-8 check runs first and its IllegalArgumentException is not caught here, so it
     * reaches the caller unwrapped. Only Jackson errors are wrapped in
     * TaggingRuleDataExchangeException.
     */
    private List<TaggingRuleDataExchange> deserializePayloadToTaggingRuleDataExchanges(byte[] payload) {
        try {
            checkIfPayloadIsValidUTF8(payload);
            // With FAIL_ON_NULL_FOR_PRIMITIVES disabled, a JSON null for a primitive field becomes
            // that type's default, such as 0 or false, instead of failing. The mix-in adds its
            // Jackson annotations to TaggingRuleDataExchange for this parse only.
            ObjectMapper objectMapper = JsonMapper.builder()
                .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
                .addMixIn(TaggingRuleDataExchange.class, TaggingRuleDataExchangeMixIn.class)
                .build();
            List<TaggingRuleDataExchange> taggingRuleDataExchanges = objectMapper.readValue(payload, new TypeReference<List<TaggingRuleDataExchange>>() {
            });
            // A JSON literal null or an empty array parses without error, so both are rejected
            // here as a payload with no rules.
            if (CollectionUtils.isEmpty(taggingRuleDataExchanges)) {
                String errorMsg = "payload doesnt contain any valid taggingRules";
                log.error(errorMsg);
                throw new TaggingRuleDataExchangeException(errorMsg);
            }
            return taggingRuleDataExchanges;
        } catch (JacksonException e) {
            throw new TaggingRuleDataExchangeException("Failed to deserialize JSON to taggingRule list.", e);
        }
    }

    /**
     * Decodes the whole array only to find out whether it decodes, and the decoded characters are
     * discarded. REPORT makes the decoder throw on malformed or unmappable bytes instead of
     * silently replacing them.
     */
    private void checkIfPayloadIsValidUTF8(byte[] bytes) {
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
        decoder.onMalformedInput(CodingErrorAction.REPORT);
        decoder.onUnmappableCharacter(CodingErrorAction.REPORT);

        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            decoder.decode(byteBuffer);
        } catch (CharacterCodingException e) {
            log.error(e.getMessage());
            throw new IllegalArgumentException("Invalid UTF-8 encoding detected", e);
        }
    }

    /**
     * Declaration order sets execution order in the EnumMap, so reordering these constants would
     * run creates before updates.
     */
    public enum TYPE_OF_OPERATION {
        UPDATE_TAGGING_RULE,
        CREATE_TAGGING_RULE
    }

}
