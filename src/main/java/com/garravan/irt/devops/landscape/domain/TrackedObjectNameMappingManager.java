/*
 * Builds the transport matrix, where each row follows one tracked object through every landscape
 * of a composite landscape, holding per hop its object info and a source/target name-mapping pair.
 * Rows are built fresh from the latest mappable tracked objects on each landscape's source and
 * target agents, with target names from each landscape's parameter mapping rules, or rebuilt from
 * stored mappings joined by global correlation id. In the LATEST_VERSION workflow each landscape's
 * target objects become the next landscape's sources. In LOCKED_VERSION every landscape is matched
 * on the first landscape's source objects. After a fresh build, rows reached through renamed
 * dev-system targets are dropped, technical names are validated, and every mapping in a row gets
 * one shared new global correlation id.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectNameMappingSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectNameAndType;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.devops.TrackedObjectNameMappingGroup;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.projection.AgentIdAndObjectTypeAndObjectName;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Value;

/**
 * Stateless apart from the injected collaborators and the config flag, so one instance can serve
 * any number of calls; all per-call state lives in local maps passed between the private methods.
 */
@Slf4j
@DomainService
public class TrackedObjectNameMappingManager {

    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;
    private final CompositeLandscapeValidator compositeLandscapeValidator;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;

    /**
     * Read from irt.devops.exclude-denied-objects-from-dev-scope and false when unset; only when
     * true are first-landscape objects matching the first landscape's COMMON transport denying
     * rules left out of freshly built rows.
     */
    private final boolean excludeDeniedObjectsFromDevScope;

    public TrackedObjectNameMappingManager(TrackedObjectNameMappingDao trackedObjectNameMappingDao,
                                           CompositeLandscapeValidator compositeLandscapeValidator,
                                           TrackedObjectDao trackedObjectDao,
                                           TrackedObjectModelInitializationService trackedObjectModelInitializationService, @Value("${irt.devops.exclude-denied-objects-from-dev-scope:false}")
                                           boolean excludeDeniedObjectsFromDevScope) {
        this.trackedObjectNameMappingDao = trackedObjectNameMappingDao;
        this.compositeLandscapeValidator = compositeLandscapeValidator;
        this.trackedObjectDao = trackedObjectDao;
        this.trackedObjectModelInitializationService = trackedObjectModelInitializationService;
        this.excludeDeniedObjectsFromDevScope = excludeDeniedObjectsFromDevScope;
    }

    /**
     * Builds objects across the branch of the composite landscape
     *
     * @param compositeLandscape composite landscape
     * @param batchMode          batch mode
     * @return prepared tracked object information per each landscape in one "row"
     */
    public List<ObjectAcrossTheBranchOfCompositeLandscape> buildObjectsAcrossTheBranchOfCompositeLandscape(CompositeLandscape compositeLandscape, boolean batchMode) {
        log.debug("#buildObjectsAcrossTheBranchOfCompositeLandscape: compositeLandscape={}, batchMode={}", compositeLandscape, batchMode);

        List<Landscape> landscapes = compositeLandscape.getLandscapes();

        // Key - Tracked object name and type that was chosen as a target one for the landscape (on previous)
        // Value - the list of objects across the branch - suitable for the source object, that was chosen before
        // Example: D1_agent1  - D3_agent2 P1 agent 3
        // D1_aggent1 (source) - D2_agent1 (target) + D2_agent1 (source) - D3_agent2 (target) , fill the map where
        // key is D2_agent1 and value is the list of objects across the branch that includes D1_agent1 - D2_agent1.
        Map<TrackedObjectNameAndType, List<ObjectAcrossTheBranchOfCompositeLandscape>> targetObjectNameAndTypeToRelatedListFromPreviousLandscape =
            new LinkedHashMap<>();

        // Key - Tracked object name and type that was mapped from one landscape to another.
        // Value - corresponding 'row' in the transport matrix
        Map<TrackedObjectNameAndType, ObjectAcrossTheBranchOfCompositeLandscape> sourceObjectNameAndTypeToObjectAcrossTheCompositeLandscape =
            new LinkedHashMap<>();

        // Read once from the first landscape's source agent; in LATEST_VERSION it is replaced
        // after each landscape, and in LOCKED_VERSION it stays the first landscape's objects for
        // the whole loop, so every landscape proposes mappings for the same dev objects.
        Map<TrackedObjectNameAndType, TrackedObject> existingSourceObjects = getSourceObjectsMap(landscapes.get(0), batchMode);

        for (int landscapeIndex = 0; landscapeIndex < landscapes.size(); landscapeIndex++) {
            Landscape landscape = landscapes.get(landscapeIndex);

            // One DAO query plus tag initialisation per landscape; the result supplies target
            // group ids and deleted flags, and in LATEST_VERSION it also becomes the next
            // landscape's source objects.
            Map<TrackedObjectNameAndType, TrackedObject> existingTargetObjects = getTargetObjectsMap(landscape, batchMode);

            // filterExistingEntries is false here, so mappings that are already stored are
            // proposed again; this method always produces a complete matrix rather than only new
            // rows.
            List<TrackedObjectNameMappingGroup> trackedObjectNameMappingGroups = prepareTrackedObjectNameMappingsForTheLandscape(landscape, existingSourceObjects, existingTargetObjects, false, batchMode);


            switch (compositeLandscape.getTransportWorkflow()) {
                case LATEST_VERSION: {
                    // The returned map replaces the previous one, so the next landscape can only
                    // attach to rows that reached a target in this landscape; a row that is
                    // skipped here cannot be picked up again later.
                    targetObjectNameAndTypeToRelatedListFromPreviousLandscape = processSingleLandscapeForLatestVersionWorkflow(
                        trackedObjectNameMappingGroups,
                        sourceObjectNameAndTypeToObjectAcrossTheCompositeLandscape,
                        targetObjectNameAndTypeToRelatedListFromPreviousLandscape,
                        existingSourceObjects,
                        existingTargetObjects,
                        compositeLandscape,
                        landscape,
                        landscapeIndex
                    );
                    // Chains the landscapes: landscape i+1 proposes source mappings from landscape
                    // i's target agent objects, not from its own source agent, so the names that
                    // flow along a row are the names produced by each previous hop.
                    existingSourceObjects = existingTargetObjects;
                    break;
                }
                case LOCKED_VERSION: {
                    // No chaining map is needed here, since later landscapes match their source
                    // names directly against the row keys created for the first landscape.
                    processSingleLandscapeForLockedVersionWorkflow(
                        trackedObjectNameMappingGroups,
                        sourceObjectNameAndTypeToObjectAcrossTheCompositeLandscape,
                        existingSourceObjects,
                        compositeLandscape,
                        landscapeIndex
                    );
                    break;
                }
                default:
                    // Any workflow value without a case stops the whole build; a null workflow
                    // already fails at the switch with a NullPointerException.
                    throw new IllegalStateException("Unexpected value: " + compositeLandscape.getTransportWorkflow());
            }
        }

        // Row order follows insertion into the LinkedHashMap, which is the first landscape's
        // groups sorted by source object name.
        List<ObjectAcrossTheBranchOfCompositeLandscape> objectsAcrossTheCompositeLandscape = new ArrayList<>(sourceObjectNameAndTypeToObjectAcrossTheCompositeLandscape.values());

        // if we have virtual objects mapped from an object created in the dev system, then we should remove these objects.
        // virtual object in our case - is an object in the dev system that is the target of another dev object with a different name.
        excludeVirtualObjectsFromTheDevScope(objectsAcrossTheCompositeLandscape, compositeLandscape);

        // Runs after the virtual-object exclusion, so rows removed there cannot trigger a
        // duplicate technical name failure.
        compositeLandscapeValidator.requireThatCompositeLandscapeDontHaveDuplicateTechnicalNames(objectsAcrossTheCompositeLandscape, landscapes);

        // Done last so only rows that survived exclusion and validation receive ids; the ids are
        // written into the mapping objects held by the rows.
        initGlobalCorrelationIdsForEachBranch(objectsAcrossTheCompositeLandscape);

        return objectsAcrossTheCompositeLandscape;
    }

    /**
     * Finds existing objects across the branch of the composite landscape
     *
     * @param compositeLandscape composite landscape
     * @param organizationId     organization id
     * @param batchMode          batch mode
     * @return tracked object information for each landscape(source and target) in one "row" if object name mapping exists
     */
    public List<ObjectAcrossTheBranchOfCompositeLandscape> getExistentObjectsAcrossTheBranchOfCompositeLandscape(CompositeLandscape compositeLandscape, String organizationId, boolean batchMode) {
        // Convenience form that keeps partner directory object types in the result.
        return getExistentObjectsAcrossTheBranchOfCompositeLandscape(compositeLandscape, true, organizationId, batchMode);
    }

    /**
     * Rebuilds rows from stored mappings: loads the first landscape's source mappings, loads every
     * mapping sharing their global correlation ids, indexes them by landscape item and global id,
     * then walks each row hop by hop through each landscape's first target item; any missing hop
     * throws.
     */
    public List<ObjectAcrossTheBranchOfCompositeLandscape> getExistentObjectsAcrossTheBranchOfCompositeLandscape(
        CompositeLandscape compositeLandscape,
        boolean includePartnerDirectoryObjects,
        String organizationId,
        boolean batchMode
    ) {
        log.debug(
            "#getExistentObjectsAcrossTheBranchOfCompositeLandscape: compositeLandscape={}, organizationId={}, batchMode={}",
            compositeLandscape,
            organizationId,
            batchMode
        );

        // Only mappings stored under the first landscape's source item seed rows, so each seed
        // yields exactly one row.
        List<TrackedObjectNameMapping> trackedObjectNameMappingsRelatedToTheFirstLandscape =
            getTrackedObjectNameMappingsRelatedToTheFirstLandscape(compositeLandscape, includePartnerDirectoryObjects, organizationId, batchMode);

        // A second query that fetches the mappings of every hop at once, keyed first by landscape
        // item id and then by global correlation id.
        Map<String, Map<String, TrackedObjectNameMapping>> landscapeItemIdToTrackedObjectNameMappings =
            getLandscapeItemIdToTrackedObjectNameMappings(trackedObjectNameMappingsRelatedToTheFirstLandscape, organizationId, batchMode);

        // Slot 0 holds the first landscape's source object and slot i+1 holds landscape i's
        // target, as the setTrackedObjectInfo calls below show.
        int countOfObjectsAcrossTheCompositeLandscape = compositeLandscape.getCountOfObjectsAcrossTheCompositeLandscape();

        List<ObjectAcrossTheBranchOfCompositeLandscape> objectsAcrossTheBranchOfCompositeLandscape = new ArrayList<>();

        for (TrackedObjectNameMapping sourceTrackedObjectNameMapping : trackedObjectNameMappingsRelatedToTheFirstLandscape) {
            // Read once per row because every hop's mapping is looked up under this same id.
            String globalCorrelationId = sourceTrackedObjectNameMapping.getGlobalCorrelationId();
            ObjectAcrossTheBranchOfCompositeLandscape objectAcrossTheBranchOfCompositeLandscape =
                ObjectAcrossTheBranchOfCompositeLandscape.init(countOfObjectsAcrossTheCompositeLandscape);

            // Added before its hops are filled; a missing hop throws, so a partly built row never
            // reaches the caller.
            objectsAcrossTheBranchOfCompositeLandscape.add(objectAcrossTheBranchOfCompositeLandscape);

            TrackedObjectShortInfo sourceObjectInfo = TrackedObjectShortInfo.builder()
                .trackedObjectType(sourceTrackedObjectNameMapping.getObjectType())
                .name(sourceTrackedObjectNameMapping.getObjectName())
                .groupId(sourceTrackedObjectNameMapping.getTrackedObjectGroupId())
                .build();
            // Unlike the fresh build, only type, name and group id are set here; version and
            // configure-only-content stay unset in rebuilt rows.
            objectAcrossTheBranchOfCompositeLandscape.setTrackedObjectInfo(sourceObjectInfo, 0);

            for (int landscapeIndex = 0; landscapeIndex < compositeLandscape.getLandscapes().size(); landscapeIndex++) {
                Landscape landscape = compositeLandscape.getLandscapes().get(landscapeIndex);
                String firstTargetLandscapeItemId = landscape.getFirstTargetLandscapeItemId();

                Map<String, TrackedObjectNameMapping> globalCorrelationIdToTrackedObjectNameMapping =
                    landscapeItemIdToTrackedObjectNameMappings.getOrDefault(firstTargetLandscapeItemId, Collections.emptyMap());

                // Each hop must have a mapping under the same globalCorrelationId; a partial chain
                // fails the whole call rather than yielding a half-filled row. A landscape item
                // with no mappings at all is treated as an empty map and fails the same way.
                TrackedObjectNameMapping targetTrackedObjectNameMapping = globalCorrelationIdToTrackedObjectNameMapping.get(globalCorrelationId);
                if (targetTrackedObjectNameMapping == null) {
                    throw new ApplicationException(
                        String.format(
                            "Can't find targetTrackedObjectNameMapping with landscapeItemId = %s and globalCorrelationId = %s. " +
                                "Try to rebuild object name mappings.",
                            firstTargetLandscapeItemId,
                            globalCorrelationId
                        )
                    );
                }

                // Pairs the current source mapping with this hop's target mapping; in
                // LOCKED_VERSION the source side stays the first landscape's mapping for every
                // hop.
                objectAcrossTheBranchOfCompositeLandscape
                    .getObjectNameMappingGroups()
                    .add(new TrackedObjectNameMappingGroup(sourceTrackedObjectNameMapping, targetTrackedObjectNameMapping));

                TrackedObjectShortInfo targetObjectInfo = TrackedObjectShortInfo.builder()
                    .trackedObjectType(targetTrackedObjectNameMapping.getObjectType())
                    .name(targetTrackedObjectNameMapping.getObjectName())
                    .groupId(targetTrackedObjectNameMapping.getTrackedObjectGroupId())
                    .build();
                // Shifted by one because slot 0 already holds the first landscape's source object.
                objectAcrossTheBranchOfCompositeLandscape.setTrackedObjectInfo(targetObjectInfo, landscapeIndex + 1);

                if (compositeLandscape.getTransportWorkflow() == TransportWorkflow.LATEST_VERSION) {
                    // Example with landscapes L0 and L1: hop 0 yields group (S0, T0), then T0
                    // becomes the source so hop 1 yields (T0, T1); the stored source mappings of
                    // later landscapes are not used as group sources.
                    sourceTrackedObjectNameMapping = targetTrackedObjectNameMapping;
                }
            }
        }

        return objectsAcrossTheBranchOfCompositeLandscape;
    }

    /**
     * Prepares tracked object name mapping for the source dev system
     *
     * @param sourceDevTrackedObject source dev object
     * @param compositeLandscape     composite landscape
     * @param batchMode              batch mode
     * @return prepared tracked object information per each landscape in one "row" that has only source object
     */
    public List<TrackedObjectNameMappingGroup> prepareTrackedObjectNameMappingsForTheSourceDevTrackedObject(
        TrackedObject sourceDevTrackedObject,
        CompositeLandscape compositeLandscape,
        boolean batchMode
    ) {
        // Proposes one group per landscape for a single dev object, chaining names through the
        // landscapes in LATEST_VERSION; nothing is stored here.
        List<TrackedObjectNameMappingGroup> trackedObjectNameMappingGroups = new ArrayList<>();

        String organizationId = sourceDevTrackedObject.getOrganizationId();
        // Generated once so every mapping produced for this object across all landscapes shares
        // it, while each group still gets its own correlation id below.
        String globalCorrelationId = UUID.randomUUID().toString();

        TrackedObjectShortInfo sourceObjectInfo = TrackedObjectShortInfo.builder()
            .name(sourceDevTrackedObject.getName())
            .groupId(sourceDevTrackedObject.getGroupId())
            .trackedObjectType(sourceDevTrackedObject.getObjectType())
            .version(sourceDevTrackedObject.getVersionIfVersionedFlagIsTrue())
            .configureOnlyContent(sourceDevTrackedObject.isConfigureOnlyContent())
            .build();

        // Carried along the chain in LATEST_VERSION so each hop's source mapping reflects whether
        // the object it came from is deleted.
        boolean sourceObjectDeleted = sourceDevTrackedObject.isDeleted();

        List<Landscape> landscapes = compositeLandscape.getLandscapes();
        for (Landscape landscape : landscapes) {
            // Rules are taken per landscape, so the same source name can be renamed differently on
            // each hop.
            ParameterMappingRules parameterMappingRules = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();

            String sourceName = sourceObjectInfo.getName();
            // A binary landscape with a configure-only-content source uses the discovery content
            // name; otherwise the name is derived from source name, version and type. In
            // LOCKED_VERSION sourceObjectInfo never changes, so every landscape derives its target
            // from the dev object's own name.
            String targetName = landscape.isBinary() && sourceObjectInfo.isConfigureOnlyContent() ?
                parameterMappingRules.getDiscoveryContentTechnicalName(sourceName) :
                parameterMappingRules.getTargetTechnicalName(
                    sourceName,
                    sourceObjectInfo.getVersion(),
                    sourceObjectInfo.getTrackedObjectType()
                );

            // Looks up the latest object of the same type and exact derived name on the target
            // agent and takes the first hit; when none exists the target mapping gets a null group
            // id and is not marked deleted.
            TrackedObject targetTrackedObject = trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria
                    .builder(landscape.getOrganizationId())
                    .agentId(landscape.getFirstTargetLandscapeItem().getAgentId())
                    .objectTypes(Collections.singletonList(sourceObjectInfo.getTrackedObjectType()))
                    .objectNames(Collections.singletonList(targetName))
                    .isLastObjects(true)
                    .build(),
                batchMode
            )
                .stream()
                .findFirst()
                .orElse(null);

            TrackedObjectShortInfo targetObjectInfo = TrackedObjectShortInfo.builder()
                .name(targetName)
                .groupId(targetTrackedObject != null ? targetTrackedObject.getGroupId() : null)
                .trackedObjectType(sourceObjectInfo.getTrackedObjectType())
                .version(sourceObjectInfo.getVersion())
                .configureOnlyContent(sourceObjectInfo.isConfigureOnlyContent())
                .build();

            boolean targetObjectDeleted = targetTrackedObject != null && targetTrackedObject.isDeleted();

            // The organisation id comes from the dev object, while the landscape item id comes
            // from the current landscape, so every group is filed under its own landscape's source
            // item.
            TrackedObjectNameMapping objectNameMappingForSourceObject = TrackedObjectNameMapping.builder()
                .organizationId(organizationId)
                .trackedObjectGroupId(sourceObjectInfo.getGroupId())
                .objectName(sourceObjectInfo.getName())
                .objectType(sourceObjectInfo.getTrackedObjectType())
                .landscapeItemId(landscape.getSourceLandscapeItemId())
                .source(true)
                .correlationId(UUID.randomUUID().toString())
                .globalCorrelationId(globalCorrelationId)
                .relatedObjectDeleted(sourceObjectDeleted)
                .build();

            TrackedObjectNameMappingGroup trackedObjectNameMappingGroup = new TrackedObjectNameMappingGroup();
            trackedObjectNameMappingGroup.setSourceMapping(objectNameMappingForSourceObject);
            // toBuilder copies the correlation and global correlation ids, so the source and
            // target mappings of one group share both; only group id, name, landscape item,
            // deleted flag and the source flag are overridden.
            trackedObjectNameMappingGroup.setTargetMapping(
                objectNameMappingForSourceObject
                    .toBuilder()
                    .trackedObjectGroupId(targetObjectInfo.getGroupId())
                    .objectName(targetObjectInfo.getName())
                    .landscapeItemId(landscape.getFirstTargetLandscapeItem().getId())
                    .relatedObjectDeleted(targetObjectDeleted)
                    .source(false)
                    .build()
            );

            trackedObjectNameMappingGroups.add(trackedObjectNameMappingGroup);

            // The derived target becomes the next landscape's source, so version and
            // configure-only-content travel unchanged down the chain while the name may change at
            // each hop.
            if (compositeLandscape.getTransportWorkflow() == TransportWorkflow.LATEST_VERSION) {
                sourceObjectInfo = targetObjectInfo;

                sourceObjectDeleted = targetObjectDeleted;

            }
        }

        return trackedObjectNameMappingGroups;
    }

    /**
     * Prepares tracked object name mapping for the landscape(source only)
     *
     * @param landscape            The landscape for which we will prepare tracked object name mappings.
     * @param filterExistingEntries If true, objects that already have mapping entries at the source end are filtered out.
     *                             if set to false, existing entry checks will not happen
     * @param batchMode            batch mode
     * @return prepared tracked object information per each landscape in one "row" that has only source object
     */
    public List<TrackedObjectNameMappingGroup> prepareTrackedObjectNameMappingsForTheLandscape(
        Landscape landscape,
        boolean filterExistingEntries,
        boolean batchMode
    ) {
        // Public entry that loads both object maps itself; the private overload below lets the
        // matrix build reuse maps it already holds.
        Map<TrackedObjectNameAndType, TrackedObject> sourceObjectsMap = getSourceObjectsMap(landscape, batchMode);
        Map<TrackedObjectNameAndType, TrackedObject> targetObjectsMap = getTargetObjectsMap(landscape, batchMode);

        return prepareTrackedObjectNameMappingsForTheLandscape(landscape, sourceObjectsMap, targetObjectsMap, filterExistingEntries, batchMode);
    }

    private List<TrackedObjectNameMappingGroup> prepareTrackedObjectNameMappingsForTheLandscape(
        Landscape landscape,
        Map<TrackedObjectNameAndType, TrackedObject> sourceObjectsMap,
        Map<TrackedObjectNameAndType, TrackedObject> targetObjectsMap,
        boolean filterExistingEntries,
        boolean batchMode
    ) {

        // One group per source object; the values come from an unordered map, so callers that need
        // a stable order sort the result.
        List<TrackedObjectNameMappingGroup> trackedObjectNameMappingGroups =
            createTrackedObjectNameMappingsForProvidedSourceObjects(new ArrayList<>(sourceObjectsMap.values()), landscape);

        // Fills group id and deleted flag only for targets whose derived name exactly matches an
        // existing object; the rest keep the values set when the groups were built.
        enrichGroupIdForTargetMappingEntries(trackedObjectNameMappingGroups, new ArrayList<>(targetObjectsMap.values()));

        if (filterExistingEntries) {
            // Keys of stored source-side mappings under this landscape's source item; the agent id
            // is null on both sides so only type and name are compared.
            Set<AgentIdAndObjectTypeAndObjectName> existingMappingEntries = fetchKeysOfExistingMappingEntries(
                landscape.getSourceLandscapeItemId(),
                landscape.getOrganizationId(),
                batchMode
            );
            // CollectionUtils.filter removes in place every group whose source type and name
            // already has a stored mapping, leaving only new objects.
            CollectionUtils.filter(
                trackedObjectNameMappingGroups,
                group -> !existingMappingEntries.contains(
                    new AgentIdAndObjectTypeAndObjectName(
                        null,
                        group.getSourceMapping().getObjectType(),
                        group.getSourceMapping().getObjectName()
                    )
                )
            );
        }

        return trackedObjectNameMappingGroups;
    }

    /**
     * Processes one landscape of the LATEST_VERSION chain: the first landscape opens a row per
     * source object, later landscapes extend the rows that reached their source name. Returns
     * target name and type to rows for the next landscape; the caller must pass back the map
     * returned for the previous landscape.
     */
    private Map<TrackedObjectNameAndType, List<ObjectAcrossTheBranchOfCompositeLandscape>> processSingleLandscapeForLatestVersionWorkflow(
        List<TrackedObjectNameMappingGroup> trackedObjectNameMappingGroups,
        Map<TrackedObjectNameAndType, ObjectAcrossTheBranchOfCompositeLandscape> sourceObjectNameAndTypeToObjectAcrossTheCompositeLandscape,
        Map<TrackedObjectNameAndType, List<ObjectAcrossTheBranchOfCompositeLandscape>> targetObjectNameAndTypeToRelatedListFromPreviousLandscape,
        Map<TrackedObjectNameAndType, TrackedObject> existingSourceObjects,
        Map<TrackedObjectNameAndType, TrackedObject> existingTargetObjects,
        CompositeLandscape compositeLandscape,
        Landscape currentLandscape,
        int landscapeIndex) {

        // Adds groups for names that arrived from the previous landscape but have no object on
        // this landscape's source side; they are added before sorting so they are matched like any
        // other group.
        trackedObjectNameMappingGroups.addAll(
            initMissingObjectNameMappingGroupsForNonExistentSourceObjectsMappedFromPreviousLandscape(
                trackedObjectNameMappingGroups, targetObjectNameAndTypeToRelatedListFromPreviousLandscape, existingTargetObjects, currentLandscape, landscapeIndex
            ));

        // Sorting by source name gives rows a stable order; List.sort is stable, so equal names
        // keep their relative order.
        trackedObjectNameMappingGroups.sort(Comparator.comparing(trackedObjectNameMappingGroup -> trackedObjectNameMappingGroup.getSourceMapping().getObjectName()));

        // it is for storing target mappings for current landscape
        Map<TrackedObjectNameAndType, List<ObjectAcrossTheBranchOfCompositeLandscape>> targetObjectNameAndTypeToRelatedListFromCurrentLandscape =
            new HashMap<>();

        for (TrackedObjectNameMappingGroup objectNameMappingGroup : trackedObjectNameMappingGroups) {
            TrackedObjectNameAndType sourceTrackedObjectNameAndType = new TrackedObjectNameAndType(
                objectNameMappingGroup.getSourceMapping().getObjectName(),
                objectNameMappingGroup.getSourceMapping().getObjectType()
            );

            List<ObjectAcrossTheBranchOfCompositeLandscape> branchesToUpdate = new ArrayList<>();
            if (landscapeIndex == 0) {
                // For the first landscape the groups were built from this same map, so the lookup
                // finds the object whose version and content flag open the row.
                TrackedObject sourceTrackedObject = existingSourceObjects.get(sourceTrackedObjectNameAndType);

                if (checkIfObjectExcludedFromDevScope(compositeLandscape, sourceTrackedObject)) {
                    continue;
                }
                ObjectAcrossTheBranchOfCompositeLandscape newObjectsBranch = createNewObjectsBranch(compositeLandscape.getCountOfObjectsAcrossTheCompositeLandscape(), landscapeIndex, objectNameMappingGroup, sourceTrackedObject);
                branchesToUpdate.add(newObjectsBranch);
                sourceObjectNameAndTypeToObjectAcrossTheCompositeLandscape.put(sourceTrackedObjectNameAndType, newObjectsBranch);
            } else {
                // branches that are updated from previously saved branches
                if (targetObjectNameAndTypeToRelatedListFromPreviousLandscape.containsKey(sourceTrackedObjectNameAndType)) {
                    // Several rows can share one previous target; for example, dev objects A and B
                    // both mapped to X leave two rows under X, and each gets this landscape's
                    // target filled in.
                    for (ObjectAcrossTheBranchOfCompositeLandscape existingObjectsBranch : targetObjectNameAndTypeToRelatedListFromPreviousLandscape.get(sourceTrackedObjectNameAndType)) {

                        //updating target data on each iteration
                        TrackedObjectShortInfo targetObjectInfo = TrackedObjectShortInfo.builder()
                            .trackedObjectType(objectNameMappingGroup.getTargetMapping().getObjectType())
                            .name(objectNameMappingGroup.getTargetMapping().getObjectName())
                            .groupId(objectNameMappingGroup.getTargetMapping().getTrackedObjectGroupId())
                            .version(existingObjectsBranch.getTrackedObjectInfo(landscapeIndex).getVersion())
                            .configureOnlyContent(existingObjectsBranch.getTrackedObjectInfo(landscapeIndex).isConfigureOnlyContent())
                            .build();

                        existingObjectsBranch.setTrackedObjectInfo(targetObjectInfo, landscapeIndex + 1);
                        branchesToUpdate.add(existingObjectsBranch);
                    }
                } else {
                    //should skip this row of the transport matrix
                    continue;
                }
            }

            // The same group instance is added to every affected row, not a copy per row.
            branchesToUpdate.forEach(branchToUpdate -> branchToUpdate.getObjectNameMappingGroups().add(objectNameMappingGroup));

            TrackedObjectNameAndType targetTrackedObjectNameAndType = new TrackedObjectNameAndType(
                objectNameMappingGroup.getTargetMapping().getObjectName(),
                objectNameMappingGroup.getTargetMapping().getObjectType()
            );

            // Merges rather than overwrites: if groups for A and B both target X, both of their
            // row lists end up under X for the next landscape.
            if (targetObjectNameAndTypeToRelatedListFromCurrentLandscape.containsKey(targetTrackedObjectNameAndType)) {
                targetObjectNameAndTypeToRelatedListFromCurrentLandscape.get(targetTrackedObjectNameAndType).addAll(branchesToUpdate);
            } else {
                targetObjectNameAndTypeToRelatedListFromCurrentLandscape.put(targetTrackedObjectNameAndType, branchesToUpdate);
            }
        }

        return targetObjectNameAndTypeToRelatedListFromCurrentLandscape;
    }

    /**
     * Processes one landscape of the LOCKED_VERSION workflow; the first landscape opens rows keyed
     * by source name and type, and later landscapes fill their slot in the row with the same key.
     * Groups with no matching row, including excluded objects, are dropped.
     */
    private void processSingleLandscapeForLockedVersionWorkflow(
        List<TrackedObjectNameMappingGroup> trackedObjectNameMappingGroups,
        Map<TrackedObjectNameAndType, ObjectAcrossTheBranchOfCompositeLandscape> sourceObjectNameAndTypeToObjectAcrossTheCompositeLandscape,
        Map<TrackedObjectNameAndType, TrackedObject> existingSourceObjects,
        CompositeLandscape compositeLandscape,
        int landscapeIndex
    ) {
        trackedObjectNameMappingGroups.sort(Comparator.comparing(trackedObjectNameMappingGroup -> trackedObjectNameMappingGroup.getSourceMapping().getObjectName()));
        for (TrackedObjectNameMappingGroup objectNameMappingGroup : trackedObjectNameMappingGroups) {
            TrackedObjectNameAndType sourceTrackedObjectNameAndType = new TrackedObjectNameAndType(
                objectNameMappingGroup.getSourceMapping().getObjectName(),
                objectNameMappingGroup.getSourceMapping().getObjectType()
            );

            if (landscapeIndex == 0) {
                TrackedObject sourceTrackedObject = existingSourceObjects.get(sourceTrackedObjectNameAndType);

                if (checkIfObjectExcludedFromDevScope(compositeLandscape, sourceTrackedObject)) {
                    continue;
                }

                ObjectAcrossTheBranchOfCompositeLandscape newObjectsBranch = createNewObjectsBranch(
                    compositeLandscape.getCountOfObjectsAcrossTheCompositeLandscape(),
                    landscapeIndex,
                    objectNameMappingGroup,
                    sourceTrackedObject
                );
                newObjectsBranch.getObjectNameMappingGroups().add(objectNameMappingGroup);
                sourceObjectNameAndTypeToObjectAcrossTheCompositeLandscape.put(sourceTrackedObjectNameAndType, newObjectsBranch);
            } else {
                // In this workflow every landscape's groups were proposed from the first
                // landscape's source objects, so the keys normally line up with the rows created
                // at index 0.
                if (sourceObjectNameAndTypeToObjectAcrossTheCompositeLandscape.containsKey(sourceTrackedObjectNameAndType)) {
                    ObjectAcrossTheBranchOfCompositeLandscape existingObjectsBranch = sourceObjectNameAndTypeToObjectAcrossTheCompositeLandscape.get(sourceTrackedObjectNameAndType);

                    //updating target data on each iteration
                    TrackedObjectShortInfo targetObjectInfo = TrackedObjectShortInfo.builder()
                        .trackedObjectType(objectNameMappingGroup.getTargetMapping().getObjectType())
                        .name(objectNameMappingGroup.getTargetMapping().getObjectName())
                        .groupId(objectNameMappingGroup.getTargetMapping().getTrackedObjectGroupId())
                        .version(existingObjectsBranch.getTrackedObjectInfo(landscapeIndex).getVersion())
                        .configureOnlyContent(existingObjectsBranch.getTrackedObjectInfo(landscapeIndex).isConfigureOnlyContent())
                        .build();
                    existingObjectsBranch.setTrackedObjectInfo(targetObjectInfo, landscapeIndex + 1);
                    existingObjectsBranch.getObjectNameMappingGroups().add(objectNameMappingGroup);
                }
            }
        }
    }

    /**
     * Returns false without consulting the rules when the flag is off; when it is on, the object
     * must be non-null because it is logged.
     */
    private boolean checkIfObjectExcludedFromDevScope(CompositeLandscape compositeLandscape, TrackedObject sourceTrackedObject) {
        if (excludeDeniedObjectsFromDevScope && checkIfObjectShouldBeExcludedFromDevScope(sourceTrackedObject, compositeLandscape)) {
            log.debug("{} {} is excluded from the dev scope", sourceTrackedObject.getObjectType(), sourceTrackedObject.getName());
            return true;
        }
        return false;
    }

    /**
     * Fills two adjacent slots of a new row, source at landscapeIndex and target at landscapeIndex
     * + 1, both carrying the source object's version and content flag; the shown callers pass
     * index 0.
     */
    private ObjectAcrossTheBranchOfCompositeLandscape createNewObjectsBranch(
        int branchSize,
        int landscapeIndex,
        TrackedObjectNameMappingGroup objectNameMappingGroup,
        TrackedObject sourceTrackedObject
    ) {
        String version = sourceTrackedObject.getVersionIfVersionedFlagIsTrue();
        TrackedObjectShortInfo sourceObjectInfo = TrackedObjectShortInfo.builder()
            .trackedObjectType(objectNameMappingGroup.getSourceMapping().getObjectType())
            .name(objectNameMappingGroup.getSourceMapping().getObjectName())
            .groupId(objectNameMappingGroup.getSourceMapping().getTrackedObjectGroupId())
            .version(version)
            .configureOnlyContent(sourceTrackedObject.isConfigureOnlyContent())
            .build();

        TrackedObjectShortInfo targetObjectInfo = TrackedObjectShortInfo.builder()
            .trackedObjectType(objectNameMappingGroup.getTargetMapping().getObjectType())
            .name(objectNameMappingGroup.getTargetMapping().getObjectName())
            .groupId(objectNameMappingGroup.getTargetMapping().getTrackedObjectGroupId())
            .version(sourceObjectInfo.getVersion())
            .configureOnlyContent(sourceTrackedObject.isConfigureOnlyContent())
            .build();

        ObjectAcrossTheBranchOfCompositeLandscape newObjectsBranch = ObjectAcrossTheBranchOfCompositeLandscape.init(branchSize);

        newObjectsBranch.setTrackedObjectInfo(sourceObjectInfo, landscapeIndex);
        newObjectsBranch.setTrackedObjectInfo(targetObjectInfo, landscapeIndex + 1);
        return newObjectsBranch;
    }

    /**
     * In case when for some landscapes we have different source objects, and these source objects are mapped to same object from previous landscape
     * we need to preserve these branches from the previous landscape
     * <p>
     * Suppose the composite landscape is : DF1(ADT_B, ADT_C) - DF2(ADT_B2,ADT_C2)
     * In DF1 landscapes the landscape item will have sourceDataflow =ADT_B and targetDataflow =ADT_C.
     * In DF2 landscapes the landscape item will have sourceDataflow =ADT_B2, ADT_C2 and targetDataflow =SystemDataFlow.
     * In case whem we have ADT_B->ADT_B2 mapped but we don't have ADT_C->ADT_C2 mapped we need to add missed mapping rows for such objects.
     */
    private List<TrackedObjectNameMappingGroup> initMissingObjectNameMappingGroupsForNonExistentSourceObjectsMappedFromPreviousLandscape(
        List<TrackedObjectNameMappingGroup> trackedObjectNameMappingGroups,
        Map<TrackedObjectNameAndType, List<ObjectAcrossTheBranchOfCompositeLandscape>> targetObjectNameAndTypeToRelatedListFromPreviousLandscape,
        Map<TrackedObjectNameAndType, TrackedObject> existingTargetObjectsFromCurrentLandscape,
        Landscape currentLandscape,
        int currentLandscapeIndex
    ) {
        List<TrackedObjectNameMappingGroup> newObjectNameMappingGroups = new ArrayList<>();

        // The first landscape has no previous targets to complete, so nothing is added.
        if (currentLandscapeIndex == 0) {
            return newObjectNameMappingGroups;
        }

        // Collectors.toMap throws IllegalStateException on duplicate keys; the groups were built
        // from a map keyed by the same name and type, so each key occurs once.
        Map<TrackedObjectNameAndType, TrackedObjectNameMappingGroup> sourceObjectNameAndTypeToObjectNameMappingGroupFromCurrentLandscape =
            trackedObjectNameMappingGroups.stream().collect(Collectors.toMap(
                trackedObjectNameMappingGroup -> new TrackedObjectNameAndType(
                    trackedObjectNameMappingGroup.getSourceMapping().getObjectName(),
                    trackedObjectNameMappingGroup.getSourceMapping().getObjectType()
                ), Function.identity()
            ));

        ParameterMappingRules parameterMappingRules = currentLandscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();

        // For each previous target with no source group in this landscape, one group is built per
        // row listed under that target.
        for (TrackedObjectNameAndType targetObjectNameAndTypeFromPreviousLandscape : targetObjectNameAndTypeToRelatedListFromPreviousLandscape.keySet()) {
            if (!sourceObjectNameAndTypeToObjectNameMappingGroupFromCurrentLandscape.containsKey(targetObjectNameAndTypeFromPreviousLandscape)) {
                for (ObjectAcrossTheBranchOfCompositeLandscape objectsBranch : targetObjectNameAndTypeToRelatedListFromPreviousLandscape.get(targetObjectNameAndTypeFromPreviousLandscape)) {
                    // Slot currentLandscapeIndex holds the name the previous landscape produced,
                    // which serves as this landscape's source name.
                    TrackedObjectShortInfo sourceTrackedObjectShortInfoForCurrentLandscape = objectsBranch.getTrackedObjectInfo(currentLandscapeIndex);

                    String sourceName = sourceTrackedObjectShortInfoForCurrentLandscape.getName();
                    // Uses the name-and-type form of getTargetTechnicalName, unlike the fresh
                    // source-object path, which also takes the version.
                    String targetTechnicalName = currentLandscape.isBinary() && sourceTrackedObjectShortInfoForCurrentLandscape.isConfigureOnlyContent() ?
                        parameterMappingRules.getDiscoveryContentTechnicalName(sourceName) :
                        parameterMappingRules.getTargetTechnicalName(
                            sourceName,
                            sourceTrackedObjectShortInfoForCurrentLandscape.getTrackedObjectType()
                        );

                    TrackedObject existingTargetObject = existingTargetObjectsFromCurrentLandscape.get(
                        new TrackedObjectNameAndType(targetTechnicalName, sourceTrackedObjectShortInfoForCurrentLandscape.getTrackedObjectType())
                    );

                    // The source group id is null because no source object exists, and no global
                    // correlation id is set; ids are assigned for the whole row after the build.
                    TrackedObjectNameMapping objectNameMappingForSourceObject = TrackedObjectNameMapping.builder()
                        .organizationId(currentLandscape.getOrganizationId())
                        .trackedObjectGroupId(null)
                        .objectName(sourceTrackedObjectShortInfoForCurrentLandscape.getName())
                        .objectType(sourceTrackedObjectShortInfoForCurrentLandscape.getTrackedObjectType())
                        .landscapeItemId(currentLandscape.getSourceLandscapeItemId())
                        .source(true)
                        .correlationId(UUID.randomUUID().toString())
                        .build();

                    // Inherits the correlation id from the source mapping through toBuilder; the
                    // group id comes from an existing target object of the same derived name and
                    // type, if any.
                    TrackedObjectNameMapping objectNameMappingForTargetObject = objectNameMappingForSourceObject
                        .toBuilder()
                        .objectName(targetTechnicalName)
                        .landscapeItemId(currentLandscape.getFirstTargetLandscapeItem().getId())
                        .trackedObjectGroupId(existingTargetObject != null ? existingTargetObject.getGroupId() : null)
                        .source(false)
                        .build();

                    TrackedObjectNameMappingGroup trackedObjectNameMappingGroup = new TrackedObjectNameMappingGroup();

                    trackedObjectNameMappingGroup.setSourceMapping(objectNameMappingForSourceObject);
                    trackedObjectNameMappingGroup.setTargetMapping(objectNameMappingForTargetObject);

                    newObjectNameMappingGroups.add(trackedObjectNameMappingGroup);
                }
            }
        }
        return newObjectNameMappingGroups;
    }

    /**
     * Source objects come from the landscape's source agent.
     */
    private Map<TrackedObjectNameAndType, TrackedObject> getSourceObjectsMap(Landscape landscape, boolean batchMode) {
        return getTrackedObjectsMap(landscape.getSourceAgentId(), landscape.getOrganizationId(), batchMode);
    }

    /**
     * Target objects come from the agent of the landscape's first target item only.
     */
    private Map<TrackedObjectNameAndType, TrackedObject> getTargetObjectsMap(Landscape landscape, boolean batchMode) {
        return getTrackedObjectsMap(landscape.getFirstTargetLandscapeItem().getAgentId(), landscape.getOrganizationId(), batchMode);
    }

    /**
     * Collectors.toMap throws IllegalStateException if the query returns two objects with the same
     * name and type, so the latest-objects filter must yield one object per key.
     */
    private Map<TrackedObjectNameAndType, TrackedObject> getTrackedObjectsMap(String agentId, String organizationId, boolean batchMode) {
        List<TrackedObject> trackedObjects = getLatestTrackedObjectsThatSupportMapping(agentId, organizationId, batchMode);

        return trackedObjects.stream().collect(
            Collectors.toMap(
                trackedObject -> new TrackedObjectNameAndType(
                    trackedObject.getName(),
                    trackedObject.getObjectType()
                ),
                Function.identity()
            )
        );
    }

    /**
     * Limited to the latest objects of the types returned by getObjectTypesThatSupportMapping;
     * initTags is called on the list before any map or denying-rule check uses it.
     */
    private List<TrackedObject> getLatestTrackedObjectsThatSupportMapping(String agentId, String organizationId, boolean batchMode) {
        List<TrackedObject> foundLatestTrackedObjectsThatCanHaveNameMapping = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId)
                .agentId(agentId)
                .objectTypes(TrackedObjectType.getObjectTypesThatSupportMapping())
                .isLastObjects(true)
                .build(), batchMode
        );

        trackedObjectModelInitializationService.initTags(foundLatestTrackedObjectsThatCanHaveNameMapping, organizationId, batchMode);

        return foundLatestTrackedObjectsThatCanHaveNameMapping;
    }

    /**
     * Target mappings start with a null group id and inherit the source's deleted flag through
     * toBuilder; enrichGroupIdForTargetMappingEntries overwrites both only for targets that exist.
     */
    private List<TrackedObjectNameMappingGroup> createTrackedObjectNameMappingsForProvidedSourceObjects(List<TrackedObject> sourceTrackedObjectsThatCanHaveNameMapping, Landscape landscape) {
        List<TrackedObjectNameMappingGroup> preparedObjectNameMappingGroups = new ArrayList<>();

        for (TrackedObject sourceTrackedObject : sourceTrackedObjectsThatCanHaveNameMapping) {
            TrackedObjectNameMapping objectNameMappingForSourceObject = TrackedObjectNameMapping.builder()
                .organizationId(sourceTrackedObject.getOrganizationId())
                .trackedObjectGroupId(sourceTrackedObject.getGroupId())
                .objectName(sourceTrackedObject.getName())
                .objectType(sourceTrackedObject.getObjectType())
                .landscapeItemId(landscape.getSourceLandscapeItemId())
                .source(true)
                .correlationId(UUID.randomUUID().toString())
                .relatedObjectDeleted(sourceTrackedObject.isDeleted())
                .build();

            String targetName = chooseTargetNameDependingOnPlatform(landscape, sourceTrackedObject);

            TrackedObjectNameMappingGroup trackedObjectNameMappingGroup = new TrackedObjectNameMappingGroup();
            trackedObjectNameMappingGroup.setSourceMapping(objectNameMappingForSourceObject);
            trackedObjectNameMappingGroup.setTargetMapping(
                objectNameMappingForSourceObject
                    .toBuilder()
                    .trackedObjectGroupId(null)
                    .objectName(targetName)
                    .landscapeItemId(landscape.getFirstTargetLandscapeItem().getId())
                    .source(false)
                    .build()
            );

            preparedObjectNameMappingGroups.add(trackedObjectNameMappingGroup);
        }

        return preparedObjectNameMappingGroups;
    }

    /**
     * Platform.PRO keeps the source name unchanged; other platforms derive it from the landscape's
     * common object name mapping rules, with the discovery content name for configure-only-content
     * objects on binary landscapes.
     */
    private String chooseTargetNameDependingOnPlatform(Landscape landscape, TrackedObject trackedObject) {
        if (Platform.PRO.equals(landscape.getPlatform())) {
            return trackedObject.getName();
        }

        ParameterMappingRules parameterMappingRules = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();

        if (landscape.isBinary() && trackedObject.isConfigureOnlyContent()) {
            return parameterMappingRules.getDiscoveryContentTechnicalName(trackedObject.getName());
        } else {
            return parameterMappingRules.getTargetTechnicalName(trackedObject);
        }
    }

    /**
     * The map key uses a null agent id, so matching is by type and name only; duplicate type and
     * name among the target objects make Collectors.toMap throw IllegalStateException.
     */
    private void enrichGroupIdForTargetMappingEntries(List<TrackedObjectNameMappingGroup> trackedObjectNameMappingGroups, List<TrackedObject> existingTargetObjects) {
        Map<AgentIdAndObjectTypeAndObjectName, TrackedObject> existingTargetObjectsMap = existingTargetObjects.stream()
            .collect(Collectors.toMap(
                trackedObject -> new AgentIdAndObjectTypeAndObjectName(
                    null,
                    trackedObject.getObjectType(),
                    trackedObject.getName()
                ),
                Function.identity()
            ));

        trackedObjectNameMappingGroups.stream().map(TrackedObjectNameMappingGroup::getTargetMapping).forEach(trackedObjectNameMapping -> {
            AgentIdAndObjectTypeAndObjectName objectKey = new AgentIdAndObjectTypeAndObjectName(
                null,
                trackedObjectNameMapping.getObjectType(),
                trackedObjectNameMapping.getObjectName()
            );
            if (existingTargetObjectsMap.containsKey(objectKey)) {
                TrackedObject targetObject = existingTargetObjectsMap.get(objectKey);
                // Mutates the target mapping inside the group in place, so the caller's list sees
                // the change without reassignment.
                trackedObjectNameMapping.setTrackedObjectGroupId(targetObject.getGroupId());
                trackedObjectNameMapping.setRelatedObjectDeleted(targetObject.isDeleted());
            }
        });
    }

    /**
     * Returns a set, so several stored mappings with the same type and name collapse into one key.
     */
    private Set<AgentIdAndObjectTypeAndObjectName> fetchKeysOfExistingMappingEntries(String sourceLandscapeItemId, String organizationId, boolean batchMode) {
        return trackedObjectNameMappingDao.searchByCriteria(
                TrackedObjectNameMappingSearchCriteria.builder(organizationId)
                    .landscapeItemIds(Collections.singletonList(sourceLandscapeItemId))
                    .source(true)
                    .build(), batchMode)
            .stream()
            .map(existingMapping -> new AgentIdAndObjectTypeAndObjectName(
                null,
                existingMapping.getObjectType(),
                existingMapping.getObjectName()))
            .collect(Collectors.toSet());
    }

    /**
     * Drops rows whose dev object is itself the renamed target of another dev object. Example: a
     * landscape targets the dev agent system and maps dev Foo to Foo_v2, so Foo_v2 is virtual and
     * the row whose dev name is Foo_v2 is removed, while the Foo row stays. Rows are matched by
     * name only, not type.
     */
    protected void excludeVirtualObjectsFromTheDevScope(
        List<ObjectAcrossTheBranchOfCompositeLandscape> objectsAcrossTheBranchOfCompositeLandscape,
        CompositeLandscape compositeLandscape
    ) {
        List<Integer> indexesOfLandscapesWhereTargetObjectIsVirtualForDevObject = new ArrayList<>();

        // The dev system is the first landscape's source agent system; only landscapes whose first
        // target item runs on that same system can produce virtual objects.
        String devAgentSystemId = compositeLandscape.getLandscapes().get(0).getSourceAgentSystemId();

        for (int landscapeIndex = 0; landscapeIndex < compositeLandscape.getLandscapes().size(); landscapeIndex++) {
            Landscape landscape = compositeLandscape.getLandscapes().get(landscapeIndex);
            if (landscape.getFirstTargetLandscapeItem().getAgentSystemId().equals(devAgentSystemId)) {
                indexesOfLandscapesWhereTargetObjectIsVirtualForDevObject.add(landscapeIndex);
            }
        }

        // Without such a landscape no name can be virtual, so the list is left untouched.
        if (indexesOfLandscapesWhereTargetObjectIsVirtualForDevObject.isEmpty()) {
            return;
        }

        Set<String> namesOfVirtualObjects = new HashSet<>();

        for (ObjectAcrossTheBranchOfCompositeLandscape objectAcrossTheBranchOfCompositeLandscape : objectsAcrossTheBranchOfCompositeLandscape) {
            String devObjectName = objectAcrossTheBranchOfCompositeLandscape.getTrackedObjectInfo(0).getName();

            for (Integer indexOfLandscapeWhereTargetObjectIsVirtual : indexesOfLandscapesWhereTargetObjectIsVirtualForDevObject) {
                // Offset by one because slot i+1 holds landscape i's target object.
                String targetObjectName = objectAcrossTheBranchOfCompositeLandscape.getTrackedObjectInfo(indexOfLandscapeWhereTargetObjectIsVirtual + 1).getName();

                // if the names are not equal then it is a virtual object
                if (!devObjectName.equals(targetObjectName)) {
                    namesOfVirtualObjects.add(targetObjectName);
                }
            }
        }

        // Removes in place from the caller's list, which is the list the build method goes on to
        // validate and return.
        objectsAcrossTheBranchOfCompositeLandscape.removeIf(objectAcrossTheBranchOfCompositeLandscape -> {
            String devObjectName = objectAcrossTheBranchOfCompositeLandscape.getTrackedObjectInfo(0).getName();
            return namesOfVirtualObjects.contains(devObjectName);
        });
    }

    /**
     * Returns false when the first landscape has no transport denying rules; otherwise the COMMON
     * criteria of those rules decide.
     */
    private boolean checkIfObjectShouldBeExcludedFromDevScope(TrackedObject sourceTrackedObject, CompositeLandscape compositeLandscape) {
        return compositeLandscape.getFirstLandscape().getDeserializedAdditionalData().getTransportDenyingRules().map(transportDenyingRules -> {
            TransportDenyingRules.CheckResult checkResult = transportDenyingRules.checkIfObjectMatches(
                sourceTrackedObject,
                TransportDenyingRules.CriteriaType.COMMON
            );

            return checkResult.isMatches();
        }).orElse(false);
    }

    /**
     * Each row gets one fresh random id, written into the source and the target mapping of every
     * group in that row, so the stored mappings of a row can later be joined by this id.
     */
    private void initGlobalCorrelationIdsForEachBranch(List<ObjectAcrossTheBranchOfCompositeLandscape> objectsLevelList) {
        objectsLevelList.forEach(branch -> {
            String globalCorrelationId = UUID.randomUUID().toString();

            branch.getObjectNameMappingGroups().forEach(group -> {
                group.getSourceMapping().setGlobalCorrelationId(globalCorrelationId);
                group.getTargetMapping().setGlobalCorrelationId(globalCorrelationId);
            });
        });
    }

    /**
     * Partner directory object types are excluded only when the caller passes false.
     */
    private List<TrackedObjectNameMapping> getTrackedObjectNameMappingsRelatedToTheFirstLandscape(
        CompositeLandscape compositeLandscape,
        boolean includePartnerDirectoryObjects,
        String organizationId,
        boolean batchMode
    ) {
        Landscape firstLandscape = compositeLandscape.getLandscapes().get(0);

        TrackedObjectNameMappingSearchCriteria trackedObjectNameMappingSearchCriteria =
            new TrackedObjectNameMappingSearchCriteria(organizationId);
        trackedObjectNameMappingSearchCriteria
            .setLandscapeItemIds(Collections.singletonList(firstLandscape.getSourceLandscapeItemId()));
        if (!includePartnerDirectoryObjects) {
            trackedObjectNameMappingSearchCriteria
                .setExcludedObjectTypes(TrackedObjectType.getPartnerDirectoryObjectTypes());
        }

        return trackedObjectNameMappingDao.searchByCriteria(trackedObjectNameMappingSearchCriteria, batchMode);
    }

    // the key is landscapeItemId, the value is globalCorrelationId -> trackedObjectNameMapping
    private Map<String, Map<String, TrackedObjectNameMapping>> getLandscapeItemIdToTrackedObjectNameMappings(
        List<TrackedObjectNameMapping> trackedObjectNameMappingsRelatedToTheFirstLandscape,
        String organizationId,
        boolean batchMode
    ) {

        // Collects the global ids of all seed mappings, so one query returns the mappings of every
        // landscape item of every row.
        TrackedObjectNameMappingSearchCriteria trackedObjectNameMappingSearchCriteria =
            new TrackedObjectNameMappingSearchCriteria(organizationId);
        trackedObjectNameMappingSearchCriteria.setGlobalCorrelationIds(
            Utils.getValuesList(
                trackedObjectNameMappingsRelatedToTheFirstLandscape,
                TrackedObjectNameMapping::getGlobalCorrelationId
            )
        );

        List<TrackedObjectNameMapping> trackedObjectNameMappingsAcrossTheCompositeLandscape =
            trackedObjectNameMappingDao.searchByCriteria(trackedObjectNameMappingSearchCriteria, batchMode);

        // Within one landscape item, two mappings with the same global id make Collectors.toMap
        // throw IllegalStateException.
        return trackedObjectNameMappingsAcrossTheCompositeLandscape.stream().collect(
            Collectors.groupingBy(
                TrackedObjectNameMapping::getLandscapeItemId,
                Collectors.toMap(
                    TrackedObjectNameMapping::getGlobalCorrelationId,
                    Function.identity()
                )
            )
        );
    }
}
