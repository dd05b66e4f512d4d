package com.garravan.irt.dao.daowrapper;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * @see IntegrationObjectMapper
 */
@Component
@DaoComponent
public class IntegrationObjectDao extends AbstractDao<IntegrationObjectMapper> {

    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;

    public IntegrationObjectDao(
            IntegrationObjectMapper mapper,
            @Qualifier("batchIntegrationObjectMapper") IntegrationObjectMapper batchMapper,
            SqlSessionFactory sqlSessionFactory,
            ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao
    ) {
        super(mapper, batchMapper, sqlSessionFactory);

        this.externalConfigurationStoreEntryDao = externalConfigurationStoreEntryDao;
    }

    /**
     * Gets the organization id for the corresponding integration object
     *
     * @param id        the unique id of the integration object
     * @param batchMode flag that indicates if specific sql session should be used to make operations
     * @return the organization id related to the unique id of the integration object
     */
    public String getOrganizationIdByIntegrationObjectId(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getOrganizationIdByIntegrationObjectId(id);
    }

    /**
     * Retrieves integration object by specified criteria
     *
     * @param searchCriteria         the object that contains searching params
     * @return the list of integration objects according to specified criteria
     */
    public List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria searchCriteria) {
        // Uses the batch mode of the current context instead of an explicit flag.
        return searchByCriteria(searchCriteria, isBatchContext());
    }

    /**
     * Retrieves integration object by specified criteria
     *
     * @param searchCriteria         the object that contains searching params
     * @param batchMode flag that indicates if specific sql session should be used to make operations
     * @return the list of integration objects according to specified criteria
     */
    public List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria searchCriteria, boolean batchMode) {
        List<IntegrationObject> integrationObjects = new ArrayList<>();
        // With object data requested, PRO and CPI results are concatenated into one list, PRO
        // first. Without it, a single query without object data replaces the list.
        if (searchCriteria.isInitObjectData()) {
            integrationObjects.addAll(selectProObjectsByCriteria(searchCriteria, batchMode));
            integrationObjects.addAll(selectCpiObjectsByCriteria(searchCriteria, batchMode));
        } else {
            integrationObjects = selectWithoutObjectDataByCriteria(searchCriteria, batchMode);
        }
        // Test and recording configurations are loaded only after the final list is built, so they
        // apply to objects from every branch above.
        if (searchCriteria.isInitTestConfiguration()) {
            initTestConfiguration(integrationObjects, searchCriteria.getOrganizationId(), batchMode);
        }

        if (searchCriteria.isInitRecordingConfiguration()) {
            initRecordingConfiguration(integrationObjects, searchCriteria.getOrganizationId(), batchMode);
        }

        // Counters are always loaded, even when both configuration flags are off.
        setCountersForIntegrationObjects(integrationObjects, batchMode);
        return integrationObjects;
    }

    /**
     * Select integration objects by filter
     *
     * @param integrationObjectFilter the object that contains filters
     * @return the list of integration objects according to specified filters
     */
    public List<IntegrationObject> selectProObjectsByFilter(IntegrationObjectFilter integrationObjectFilter) {
        return getMapperWithCurrentContext().selectProObjectsByFilter(integrationObjectFilter);
    }

    /**
     * Select HCP integration objects by filter
     *
     * @param integrationObjectFilter the object that contains filters
     * @return the list of HCP integration objects according to specified filters
     */
    public List<IntegrationObject> selectHcpObjectsByFilter(IntegrationObjectFilter integrationObjectFilter) {
        return getMapperWithCurrentContext().selectHcpObjectsByFilter(integrationObjectFilter);
    }

    /**
     * Get count of HCP objects by filter
     *
     * @param integrationObjectFilter the object that contains filters
     * @return the count of HCP objects according to specified filters
     */
    public Integer getCountOfHcpObjectsByFilter(IntegrationObjectFilter integrationObjectFilter) {
        return getMapperWithCurrentContext().getCountOfHcpObjectsByFilter(integrationObjectFilter);
    }

    /**
     * Get count of PRO objects by filter
     *
     * @param integrationObjectFilter the object that contains filters
     * @return the count of PRO objects according to specified filters
     */
    public Integer getCountOfProObjectsByFilter(IntegrationObjectFilter integrationObjectFilter) {
        return getMapperWithCurrentContext().getCountOfProObjectsByFilter(integrationObjectFilter);
    }

    /**
     * @param integrationObjects list of integration objects which test configurations should be loaded
     * @param organizationId organization id
     * @param batchMode flag that indicates if specific sql session should be used to make operations
     */
    public void initTestConfiguration(List<IntegrationObject> integrationObjects, String organizationId, boolean batchMode) {
        // Collects the test configuration ids of the given objects and loads the matching entries
        // of type INT_OBJECT_TEST_CONFIG for the organization. It then attaches them through
        // IntegrationObject.fillTestConfiguration.
        List<String> testConfigurationIds = Utils.getValuesList(integrationObjects, IntegrationObject::getTestConfigurationId);
        ExternalConfigurationStoreEntrySearchCriteria testConfigurationSearchCriteria = new ExternalConfigurationStoreEntrySearchCriteria(organizationId);
        testConfigurationSearchCriteria.setEntryType(ExternalConfigurationStoreEntryType.INT_OBJECT_TEST_CONFIG);
        testConfigurationSearchCriteria.setExternalConfigurationStoreEntryIds(testConfigurationIds);
        List<ExternalConfigurationStoreEntry> testConfigurationEntries = externalConfigurationStoreEntryDao.searchByCriteria(testConfigurationSearchCriteria, batchMode);

        IntegrationObject.fillTestConfiguration(integrationObjects, testConfigurationEntries);
    }

    /**
     * @param integrationObjects list of integration objects which recording configurations should be loaded
     * @param organizationId organization id
     * @param batchMode flag that indicates if specific sql session should be used to make operations
     */
    public void initRecordingConfiguration(List<IntegrationObject> integrationObjects, String organizationId, boolean batchMode) {
        // Same approach as initTestConfiguration, but uses recording configuration ids and entries
        // of type INT_OBJECT_REC_CONFIG.
        List<String> recordingConfigurationIds = Utils.getValuesList(integrationObjects, IntegrationObject::getRecordingConfigurationId);
        ExternalConfigurationStoreEntrySearchCriteria recordingConfigurationSearchCriteria = new ExternalConfigurationStoreEntrySearchCriteria(organizationId);
        recordingConfigurationSearchCriteria.setEntryType(ExternalConfigurationStoreEntryType.INT_OBJECT_REC_CONFIG);
        recordingConfigurationSearchCriteria.setExternalConfigurationStoreEntryIds(recordingConfigurationIds);
        List<ExternalConfigurationStoreEntry> recordingConfigurationEntries = externalConfigurationStoreEntryDao.searchByCriteria(recordingConfigurationSearchCriteria, batchMode);

        IntegrationObject.fillRecordingConfiguration(integrationObjects, recordingConfigurationEntries);
    }

    /**
     * Sets the counters for loaded integration objects i.e. inbound messages counts of agent and linked test cases
     *
     * @param integrationObjects the list of object to load counters for
     * @param batchMode flag that indicates if specific sql session should be used to make operations
     */
    public void setCountersForIntegrationObjects(List<IntegrationObject> integrationObjects, boolean batchMode) {
        // Ids and the id-to-object map are built from the same list, so counters returned for
        // these ids can be matched back to their objects.
        List<String> integrationObjectIds = Utils.getValuesList(integrationObjects, AbstractEntity::getId);
        Map<String, IntegrationObject> integrationObjectMap = Utils.buildIdToObjectMap(integrationObjects, AbstractEntity::getId);

        // Agent counts are written before linked counts. The two loops set different fields, so
        // their order doesn't change the result.
        for (Counter counter : selectTotalInboundMessagesCountForAgentTestCasesOfIntegrationObjects(integrationObjectIds, batchMode)) {
            // Assumes every counter's entity id is among the loaded objects. A counter for an id
            // missing from the map would give null here and throw on the next line.
            IntegrationObject agentIntegrationObject = integrationObjectMap.get(counter.getEntityId());
            agentIntegrationObject.setAgentTestCasesInboundMessagesCount(counter.getCount());
        }

        for (Counter counter : selectTotalInboundMessagesCountForLinkedTestCasesOfIntegrationObjects(integrationObjectIds, batchMode)) {
            IntegrationObject linkedIntegrationObject = integrationObjectMap.get(counter.getEntityId());
            linkedIntegrationObject.setLinkedTestCasesInboundMessagesCount(counter.getCount());
        }
    }

    public IntegrationObject selectIntegrationObjectById(String id) {
        return getMapperWithCurrentContext().selectIntegrationObjectById(id);
    }

    /**
     * Select integration object by id
     * @param id id
     * @param organizationId organization id
     * @return the integration object with the specified id in the specified organization
     */
    public IntegrationObject selectIntegrationObjectByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().selectIntegrationObjectByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Get list of HCP objects by tracked object group ids
     * @param trackedObjectGroupIds the list of tracked object group ids
     * @return list of HCP objects
     */
    public List<IntegrationObject> selectHcpObjectsByTrackedObjectGroupIds(List<String> trackedObjectGroupIds) {
        // The group id list goes through the base-class helper that applies the mapper method to a
        // string list and gathers the returned lists.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
                trackedObjectGroupIds,
                getMapperWithCurrentContext()::selectHcpObjectsByTrackedObjectGroupIds
        );
    }

    /**
     * delete linkage to test case by testObjectIds
     *
     * @param testObjectIds list of testObjectIds
     * @param batchMode flag that indicates if specific sql session should be used to make operations
     * @return the number of affected rows
     */
    public int deleteLinkToTestCaseByTestObjectIds(List<String> testObjectIds, boolean batchMode) {
        // The id list goes through the base-class helper that applies the mapper method and
        // returns the number of affected rows.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                testObjectIds,
                getMapperWithCurrentContext(batchMode)::deleteLinkToTestCaseByTestObjectIds
        );
    }

    /**
     * delete entity by ids
     * @param ids list of ids
     * @param batchMode flag that indicates if specific sql session should be used to make operations
     * @return the number of deleted integration objects
     */
    public int deleteByIds(List<String> ids, boolean batchMode) {
        // Like deleteLinkToTestCaseByTestObjectIds, the ids go through the base-class helper that
        // returns an int result.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                ids,
                getMapperWithCurrentContext(batchMode)::deleteByIds
        );
    }

    /**
     * Uses the current-context mapper, while the overload below picks the session from an explicit
     * batch flag.
     */
    public List<Counter> selectAgentTestCasesCountOfIntegrationObjects(List<String> ids) {
        return selectCounters(
                ids,
                getMapperWithCurrentContext()::selectAgentTestCasesCountOfIntegrationObjects);
    }

    public List<Counter> selectAgentTestCasesCountOfIntegrationObjects(List<String> ids, boolean batchMode) {
        return selectCounters(
                ids,
                getMapperWithCurrentContext(batchMode)::selectAgentTestCasesCountOfIntegrationObjects
        );
    }

    public List<Counter> selectLinkedTestCasesCountOfIntegrationObjects(List<String> ids, boolean batchMode) {
        return selectCounters(
                ids,
                getMapperWithCurrentContext(batchMode)::selectLinkedTestCasesCountOfIntegrationObjects
        );
    }

    /**
     * Selects Agent test case ids for all agent test cases relevant to the integration object
     * and calculates the total number of its inbound messages
     */
    public List<Counter> selectTotalInboundMessagesCountForAgentTestCasesOfIntegrationObjects(
            List<String> ids, boolean batchMode
    ) {
        return selectCounters(
                ids,
                getMapperWithCurrentContext(batchMode)::selectTotalInboundMessagesCountForAgentTestCasesOfIntegrationObjects
        );
    }

    /**
     * Selects Agent test case ids for all mapped test cases relevant to the integration object
     * and calculates the total number of its inbound messages
     */
    public List<Counter> selectTotalInboundMessagesCountForLinkedTestCasesOfIntegrationObjects(
            List<String> ids, boolean batchMode
    ) {
        return selectCounters(
                ids,
                getMapperWithCurrentContext(batchMode)::selectTotalInboundMessagesCountForLinkedTestCasesOfIntegrationObjects
        );
    }

    public List<Counter> selectRecordingRequestCountOfIntegrationObjects(List<String> ids, boolean batchMode) {
        return selectCounters(
                ids,
                getMapperWithCurrentContext(batchMode)::selectRecordingRequestCountOfIntegrationObjects
        );
    }

    /**
     * Retrieves integration objects of related type by the specified criteria
     * @param integrationObjectSearchCriteria the criteria to use during searching
     * @param batchMode flag that indicates if specific sql session should be used to make operations
     * @return the list of integration objects that corresponds to specified criteria
     */
    public List<IntegrationObject> selectProObjectsByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria, boolean batchMode) {
        return selectByCriteria(
                integrationObjectSearchCriteria,
                getMapperWithCurrentContext(batchMode)::selectProObjectsByCriteria
        );
    }

    /**
     * Retrieves integration objects of related type by the specified criteria
     * @param integrationObjectSearchCriteria the criteria to use during searching
     * @return the list of integration objects that corresponds to specified criteria
     */
    public List<IntegrationObject> selectCpiObjectsByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria) {
        // Delegates to the overload, with batch mode taken from the current context.
        return selectCpiObjectsByCriteria(integrationObjectSearchCriteria, isBatchContext());
    }

    /**
     * Retrieves integration objects of related type by the specified criteria
     * @param integrationObjectSearchCriteria the criteria to use during searching
     * @param batchMode flag that indicates if specific sql session should be used to make operations
     * @return the list of integration objects that corresponds to specified criteria
     */
    public List<IntegrationObject> selectCpiObjectsByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria, boolean batchMode) {
        // CPI objects are read through the mapper's HCP query.
        return selectByCriteria(
                integrationObjectSearchCriteria,
                getMapperWithCurrentContext(batchMode)::selectHcpObjectsByCriteria
        );
    }

    /**
     * Retrieves integration objects of related type by the specified criteria
     * @param integrationObjectSearchCriteria the criteria to use during searching
     * @return the list of integration objects that corresponds to specified criteria
     */
    public List<IntegrationObject> selectWithoutObjectDataByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria) {
        // Delegates to the overload, with batch mode taken from the current context.
        return selectWithoutObjectDataByCriteria(integrationObjectSearchCriteria, isBatchContext());
    }

    /**
     * Retrieves integration objects of related type by the specified criteria
     * @param integrationObjectSearchCriteria the criteria to use during searching
     * @param batchMode flag that indicates if specific sql session should be used to make operations
     * @return the list of integration objects that corresponds to specified criteria
     */
    public List<IntegrationObject> selectWithoutObjectDataByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria, boolean batchMode) {
        return selectByCriteria(
                integrationObjectSearchCriteria,
                getMapperWithCurrentContext(batchMode)::selectWithoutObjectDataByCriteria
        );
    }

    /**
     * Gets existing integration object hashes by agent id
     * @param agentId the agent id to use during searching
     * @param batchMode flag that indicates if specific sql session should be used to make operations
     * @return the list of integration object hashes that corresponds to the specified agent id
     */
    public List<String> selectIntegrationObjectHashesByAgentId(String agentId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectIntegrationObjectHashesByAgentId(agentId);
    }

    /**
     * Gets deleted integration object hashes by agent id
     * @param agentId the agent id to use during searching
     * @param batchMode flag that indicates if specific sql session should be used to make operations
     * @return the list of integration object hashes that corresponds to the specified agent id
     */
    public List<String> selectDeletedIntegrationObjectHashesByAgentId(String agentId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectDeletedIntegrationObjectHashesByAgentId(agentId);
    }

    /**
     * Set delete_flag to true and update last sync date of integration objects by agent id and by hashes
     * @param agentId the agent id
     * @param hashesOfExistedIntegrationObjects the list of integration object hashes
     * @param newLastSyncDate new last sync date
     * @param batchMode flag that indicates if specific sql session should be used to make operations
     * @return number of updated integration objects
     */
    public int setDeletedFlagTrueAndUpdateLastSyncDateByAgentIdAndByHashes(String agentId, List<String> hashesOfExistedIntegrationObjects, Date newLastSyncDate, boolean batchMode) {
        // The arguments are wrapped in one object so the shared chunking helper can swap in each
        // hash sublist.
        SetDeletedFlagAndUpdateLastSyncDateByAgentIdAndByHashesMethodArgs parameters = new SetDeletedFlagAndUpdateLastSyncDateByAgentIdAndByHashesMethodArgs(agentId, hashesOfExistedIntegrationObjects, newLastSyncDate);
        return setDeletedFlagAndUpdateLastSyncDateByAgentIdAndByHashes(
                parameters,
                wrapperForParameters -> getMapperWithCurrentContext(batchMode).setDeletedFlagTrueAndUpdateLastSyncDateByAgentIdAndByHashes(
                        wrapperForParameters.agentId,
                        wrapperForParameters.hashesOfExistedIntegrationObjects,
                        wrapperForParameters.newLastSyncDate
                )
        );
    }

    /**
     * Set delete_flag to false and update last sync date of integration objects by agent id and by hashes
     * @param agentId the agent id
     * @param hashesOfExistedIntegrationObjects the list of integration object hashes
     * @param newLastSyncDate new last sync date
     * @param batchMode flag that indicates if specific sql session should be used to make operations
     * @return number of updated integration objects
     */
    public int setDeletedFlagFalseAndUpdateLastSyncDateByAgentIdAndByHashes(String agentId, List<String> hashesOfExistedIntegrationObjects, Date newLastSyncDate, boolean batchMode) {
        // Same chunked path as the true variant; only the mapper method differs.
        SetDeletedFlagAndUpdateLastSyncDateByAgentIdAndByHashesMethodArgs parameters = new SetDeletedFlagAndUpdateLastSyncDateByAgentIdAndByHashesMethodArgs(agentId, hashesOfExistedIntegrationObjects, newLastSyncDate);
        return setDeletedFlagAndUpdateLastSyncDateByAgentIdAndByHashes(
                parameters,
                wrapperForParameters -> getMapperWithCurrentContext(batchMode).setDeletedFlagFalseAndUpdateLastSyncDateByAgentIdAndByHashes(
                        wrapperForParameters.agentId,
                        wrapperForParameters.hashesOfExistedIntegrationObjects,
                        wrapperForParameters.newLastSyncDate
                )
        );
    }

    /**
     * Set delete_flag to true and set last_sync_date of integration objects by ids
     * @param ids the list of integration object ids
     * @param newLastSyncDate new last sync date
     * @param batchMode flag that indicates if specific sql session should be used to make operations
     * @return number of updated integration objects
     */
    public int setDeletedFlagTrueAndUpdateLastSyncDateByIds(List<String> ids, Date newLastSyncDate, boolean batchMode) {
        // Unlike the hash-based updates, the id list is passed to the mapper in a single call
        // without chunking.
        return getMapperWithCurrentContext(batchMode).setDeletedFlagTrueAndUpdateLastSyncDateByIds(ids, newLastSyncDate);
    }

    /**
     * Updates integration object
     * @param integrationObject the object that should be updated
     * @return number of updated integration objects
     */
    public int update(IntegrationObject integrationObject) {
        // Batch mode here comes from the current context.
        return update(integrationObject, isBatchContext());
    }

    /**
     * Updates integration object
     * @param integrationObject the object that should be updated
     * @param batchMode flag that indicates if specific sql session should be used to make operations
     * @return number of updated integration objects
     */
    public int update(IntegrationObject integrationObject, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(integrationObject);
    }

    /**
     * Insert integration object
     * @param integrationObject the object that should be inserted
     * @return number of inserted integration objects
     */
    public int insert(IntegrationObject integrationObject) {
        // This uses the current-context mapper, which may differ from the explicit-flag overload
        // below.
        return getMapperWithCurrentContext().insert(integrationObject);
    }

    /**
     * Insert integration object
     * @param integrationObject the object that should be inserted
     * @param batchMode flag that indicates if specific sql session should be used to make operations
     * @return number of inserted integration objects
     */
    public int insert(IntegrationObject integrationObject, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(integrationObject);
    }

    /**
     * Runs the counter query over ids in chunks and concatenates the results. Counters are neither
     * merged nor de-duplicated, so an id appearing in two chunks can yield two counters.
     */
    private List<Counter> selectCounters(List<String> ids, Function<List<String>, List<Counter>> function) {
        // CollectionUtils.size returns 0 for a null list, so a null ids list does not throw here.
        int numberOfIds = CollectionUtils.size(ids);
        List<Counter> counters = new ArrayList<>();
        performPartialOperation(
                numberOfIds,
                ids,
                sublist -> counters.addAll(function.apply(sublist))
        );
        return counters;
    }

    private List<IntegrationObject> selectByCriteria(
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria,
            Function<IntegrationObjectSearchCriteria, List<IntegrationObject>> function
    ) {
        // The total size of all three lists is handed to performPartialOperation as the element
        // count, even though only one list is sliced. For example, 2500 ids plus 10 hashes gives
        // 2510, not 2500.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(integrationObjectSearchCriteria);
        List<IntegrationObject> integrationObjects = new ArrayList<>();
        // A single copy of the criteria is reused and mutated for every sublist, so the caller's
        // criteria object keeps its full lists. Each query must finish reading the criteria before
        // the next sublist overwrites it.
        IntegrationObjectSearchCriteria partialIntegrationObjectSearchCriteria = IntegrationObjectSearchCriteria.copyIntegrationObjectSearchCriteria(integrationObjectSearchCriteria);
        // Only one list is split per call, checked in this order: ids first, then hashes, then
        // tracked group ids. If both ids and hashes exceed 2000, only the ids list is cut into
        // sublists and the full hashes list goes into every query.
        if (CollectionUtils.size(integrationObjectSearchCriteria.getIntegrationObjectIds()) > MAX_NUMBER_OF_ELEMENTS_IN_LIST) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    integrationObjectSearchCriteria.getIntegrationObjectIds(),
                    sublist -> {
                        partialIntegrationObjectSearchCriteria.setIntegrationObjectIds(sublist);
                        integrationObjects.addAll(function.apply(partialIntegrationObjectSearchCriteria));
                    }
            );
        } else if (CollectionUtils.size(integrationObjectSearchCriteria.getIntegrationObjectHashes()) > MAX_NUMBER_OF_ELEMENTS_IN_LIST) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    integrationObjectSearchCriteria.getIntegrationObjectHashes(),
                    sublist -> {
                        partialIntegrationObjectSearchCriteria.setIntegrationObjectHashes(sublist);
                        integrationObjects.addAll(function.apply(partialIntegrationObjectSearchCriteria));
                    }
            );
        } else {
            // When neither ids nor hashes exceed 2000, this branch slices tracked object group
            // ids, whatever their size. Ids and hashes pass through unchanged in the copied
            // criteria.
            performPartialOperation(
                    numberOfElementsInAllLists,
                    integrationObjectSearchCriteria.getTrackedObjectGroupIds(),
                    sublist -> {
                        partialIntegrationObjectSearchCriteria.setTrackedObjectGroupIds(sublist);
                        integrationObjects.addAll(function.apply(partialIntegrationObjectSearchCriteria));
                    }
            );
        }
        return integrationObjects;
    }

    private int getNumberOfElementsInAllLists(IntegrationObjectSearchCriteria integrationObjectSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(integrationObjectSearchCriteria.getIntegrationObjectHashes());
        numberOfElementsInAllLists += CollectionUtils.size(integrationObjectSearchCriteria.getIntegrationObjectIds());
        numberOfElementsInAllLists += CollectionUtils.size(integrationObjectSearchCriteria.getTrackedObjectGroupIds());
        return numberOfElementsInAllLists;
    }

    /**
     * Splits the hashes list into chunks through performPartialOperation and runs the update once
     * per chunk. Agent id and sync date stay the same for every chunk.
     */
    private int setDeletedFlagAndUpdateLastSyncDateByAgentIdAndByHashes(
            SetDeletedFlagAndUpdateLastSyncDateByAgentIdAndByHashesMethodArgs parameters,
            Function<SetDeletedFlagAndUpdateLastSyncDateByAgentIdAndByHashesMethodArgs, Integer> method
    ) {
        List<String> hashesOfExistedIntegrationObjects = parameters.getHashesOfExistedIntegrationObjects();
        int numberOfParams = CollectionUtils.size(hashesOfExistedIntegrationObjects);
        MutableInt countOfDeletedRowsWrapper = new MutableInt(0);
        performPartialOperation(
                numberOfParams,
                hashesOfExistedIntegrationObjects,
                sublist -> {
                    // The same args object is mutated for every chunk, so after this method
                    // returns, its hashes field holds the last sublist, not the caller's full
                    // list.
                    parameters.setHashesOfExistedIntegrationObjects(sublist);
                    // Each chunk's update count is added to the running total. The name says
                    // deleted rows, but the same path also counts rows whose flag is set to false.
                    countOfDeletedRowsWrapper.add(method.apply(parameters));
                }
        );
        // The result is the sum of rows updated across all chunks. It is 0 when the hashes list is
        // empty or null, provided performPartialOperation makes no calls for a size of 0.
        return countOfDeletedRowsWrapper.getValue();
    }

    /**
     * Mutable holder for one hash-based update call. Its hashes field is overwritten for each
     * chunk.
     */
    @Setter
    @Getter
    @AllArgsConstructor
    private static final class SetDeletedFlagAndUpdateLastSyncDateByAgentIdAndByHashesMethodArgs {

        private String agentId;
        private List<String> hashesOfExistedIntegrationObjects;
        private Date newLastSyncDate;

    }
}
