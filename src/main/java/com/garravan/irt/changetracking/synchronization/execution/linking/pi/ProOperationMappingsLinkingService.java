package com.garravan.irt.changetracking.synchronization.execution.linking.pi;

import com.garravan.commons.Utils;
import com.garravan.commons.XMLUtils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Links the operation mappings of a PI/PO agent with their mapping programs: the agent's latest stored repository
 * objects that the operation mapping's payload names in its mappingProgram elements (type as the simple query names
 * it, name, namespace and software component version), named as the synchronization names them.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProOperationMappingsLinkingService {

    /**
     * The mapping program types that the synchronization stores and the readers of these links take, by their name in
     * the simple query.
     */
    private static final Map<String, TrackedObjectType> MAPPING_PROGRAM_TYPES = Map.of(
        "XI_TRAFO", TrackedObjectType.MESSAGE_MAPPING,
        "TRAFO_JAR", TrackedObjectType.IMPORTED_ARCHIVE
    );

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Relinks the latest operation mappings created or updated in the run (all of them when the links are rebuilt
     * forcefully) and those linked with an older version of a mapping program the run updated or deleted: their links
     * are replaced by links with the latest versions of the mapping programs their payloads name.
     */
    @Transactional
    public void linkOperationMappingsWithMappingPrograms(CttSynchronizationResult synchronizationResult, Agent agent) {
        boolean batchMode = true;
        List<String> operationMappingIds = new ArrayList<>();
        List<String> olderMappingProgramIds = new ArrayList<>();
        for (CttSynchronizationResultItem resultItem : synchronizationResult.getObjectsInfo().values()) {
            if (resultItem.getObjectType() == TrackedObjectType.OPERATION_MAPPING) {
                operationMappingIds.addAll(resultItem.getCreatedObjectIds());
                resultItem.getUpdatedObjectIds().forEach(previousAndNewId -> operationMappingIds.add(previousAndNewId.getRight()));
            } else if (MAPPING_PROGRAM_TYPES.containsValue(resultItem.getObjectType())) {
                resultItem.getUpdatedObjectIds().forEach(previousAndNewId -> olderMappingProgramIds.add(previousAndNewId.getLeft()));
                olderMappingProgramIds.addAll(resultItem.getDeletedObjectIds());
            }
        }
        trackedObjectDao.getTrackedObjectLinksByChildIdsAndParentObjectTypes(olderMappingProgramIds, List.of(TrackedObjectType.OPERATION_MAPPING), batchMode)
            .forEach(link -> operationMappingIds.add(link.getParentId()));
        List<TrackedObject> operationMappings = trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
            .agentId(agent.getId())
            .objectTypes(List.of(TrackedObjectType.OPERATION_MAPPING))
            .trackedObjectIds(synchronizationResult.isRebuildLinksForcefully() ? null : operationMappingIds)
            .useAliveActualVersion()
            .build(), batchMode);
        if (operationMappings.isEmpty()) {
            return;
        }

        Map<String, Set<String>> operationMappingIdToProgramKeys = new HashMap<>();
        for (TrackedObject operationMapping : operationMappings) {
            operationMappingIdToProgramKeys.put(operationMapping.getId(), readMappingProgramKeys(operationMapping, batchMode));
        }
        Map<String, TrackedObject> keyToMappingProgram = findMappingPrograms(operationMappingIdToProgramKeys, agent, batchMode);
        trackedObjectDao.deleteTrackedObjectLinksByParentIds(Utils.getValuesList(operationMappings, AbstractEntity::getId), batchMode);
        int linksCounter = 0;
        for (Map.Entry<String, Set<String>> entry : operationMappingIdToProgramKeys.entrySet()) {
            for (String programKey : entry.getValue()) {
                TrackedObject mappingProgram = keyToMappingProgram.get(programKey);
                if (mappingProgram != null) {
                    trackedObjectDao.addLinkToTrackedObject(new TrackedObjectToTrackedObjectLink(entry.getKey(), mappingProgram.getId()), batchMode);
                    linksCounter++;
                }
            }
        }
        log.debug("{} operation mappings of agent {} were linked with {} mapping programs", operationMappings.size(), agent.getSystemId(), linksCounter);
    }

    /**
     * The keys (type and name) of the mapping programs the operation mapping's payload names; none when its payload
     * is missing or no XML.
     */
    private Set<String> readMappingProgramKeys(TrackedObject operationMapping, boolean batchMode) {
        BlobStoreEntry payloadEntry = operationMapping.getPayloadId() != null ? blobStoreEntryDao.getById(operationMapping.getPayloadId(), batchMode) : null;
        Document payload = payloadEntry != null ? XMLUtils.tryParseDocument(payloadEntry.getDecompressedPayload()) : null;
        if (payload == null) {
            return Set.of();
        }
        return XMLUtils.<Element>selectNodes(payload, "//mappingProgram").stream()
            .filter(program -> MAPPING_PROGRAM_TYPES.containsKey(program.attributeValue("type")))
            .map(program -> key(MAPPING_PROGRAM_TYPES.get(program.attributeValue("type")), String.join("|",
                StringUtils.defaultString(program.attributeValue("name")),
                StringUtils.defaultString(program.attributeValue("namespace")),
                StringUtils.remove(StringUtils.defaultString(program.attributeValue("softwareComponentVersion")), '-'))))
            .collect(Collectors.toSet());
    }

    /**
     * The agent's latest stored mapping programs of the keys, by key.
     */
    private Map<String, TrackedObject> findMappingPrograms(Map<String, Set<String>> operationMappingIdToProgramKeys, Agent agent, boolean batchMode) {
        List<String> names = operationMappingIdToProgramKeys.values().stream()
            .flatMap(Set::stream)
            .map(programKey -> StringUtils.substringAfter(programKey, "|"))
            .distinct()
            .toList();
        if (names.isEmpty()) {
            return Map.of();
        }
        return trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                .agentId(agent.getId())
                .objectTypes(new ArrayList<>(MAPPING_PROGRAM_TYPES.values()))
                .objectNames(names)
                .useAliveActualVersion()
                .build(), batchMode)
            .stream()
            .collect(Collectors.toMap(program -> key(program.getObjectType(), program.getName()), Function.identity(), (first, second) -> first));
    }

    private static String key(TrackedObjectType objectType, String name) {
        return objectType + "|" + name;
    }
}
