/*
 * Gives the service layer database access to tickets and to their relations, alert links,
 * tracked-object links and tag links by forwarding each call to a TicketMapper that
 * getMapperWithCurrentContext picks for that call: the plain mapper or the batch one. Methods that
 * take an id list pass it through the inherited helpers
 * applyMethodWithStringCollectionArgumentAndThatReturnList/Int or performPartialOperation, and
 * then collect the results of the parts or add up their row counts. Criteria searches go through
 * executeTicketSearchCriteria, which splits one id list of a working copy of the criteria.
 * selectByFilter prepares the caller's filter in place before it queries and can also return a
 * total count.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.filter.TicketFilter;
import com.garravan.irt.common.dto.response.GetTicketsByFilterResponse;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketRelation;
import com.garravan.irt.common.model.TicketShortInfo;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Declares no fields of its own; the two mappers and the session factory are kept by AbstractDao,
 * and every method fetches its mapper from there at call time, so one instance serves both plain
 * and batch callers.
 */
@Component
@DaoComponent
public class TicketDao extends AbstractDao<TicketMapper> {

    /**
     * Spring injects the default TicketMapper, the one qualified as batchTicketMapper and the
     * SqlSessionFactory, and all three go to AbstractDao for getMapperWithCurrentContext to choose
     * from.
     */
    public TicketDao(TicketMapper mapper,
                     @Qualifier("batchTicketMapper") TicketMapper batchMapper,
                     SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public Ticket getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * The single argument goes to the mapper unchanged; whether it matches the id or the technical
     * id is decided by the mapper query.
     */
    public Ticket getByIdOrTechnicalIdAndOrganizationId(String idOrTechnicalId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdOrTechnicalIdAndOrganizationId(idOrTechnicalId, organizationId);
    }

    /**
     * This overload has no flag, so it takes the batch mode from the inherited isBatchContext().
     */
    public List<Ticket> searchByCriteria(TicketSearchCriteria ticketSearchCriteria) {
        return searchByCriteria(ticketSearchCriteria, isBatchContext());
    }

    public List<Ticket> searchByCriteria(TicketSearchCriteria ticketSearchCriteria, boolean batchMode) {
        // A bound method reference evaluates getMapperWithCurrentContext(batchMode) once, when the
        // reference is created, so every part of a split search runs on the same mapper instance.
        return executeTicketSearchCriteria(ticketSearchCriteria, getMapperWithCurrentContext(batchMode)::searchByCriteria);
    }

    public List<String> searchIdsByCriteria(TicketSearchCriteria ticketSearchCriteria) {
        return searchIdsByCriteria(ticketSearchCriteria, isBatchContext());
    }

    public List<String> searchIdsByCriteria(TicketSearchCriteria ticketSearchCriteria, boolean batchMode) {
        // Splits the criteria the same way as searchByCriteria, but the mapper query returns only
        // ticket ids.
        return executeTicketSearchCriteria(ticketSearchCriteria, getMapperWithCurrentContext(batchMode)::searchIdsByCriteria);
    }

    public List<TicketShortInfo> searchShortInfosByCriteria(TicketSearchCriteria ticketSearchCriteria, boolean batchMode) {
        // Splits the criteria the same way, collecting TicketShortInfo rows instead of full
        // tickets.
        return executeTicketSearchCriteria(ticketSearchCriteria, getMapperWithCurrentContext(batchMode)::searchShortInfosByCriteria);
    }

    public List<Ticket> getByTrackedObjectIdAndOrganizationId(String trackedObjectId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByTrackedObjectIdAndOrganizationId(organizationId, trackedObjectId);
    }

    public List<String> getTestingTemplateIdsByTicketIds(List<String> ticketIds, boolean batchMode) {
        // The id list and the mapper method go to the inherited list helper, which returns the
        // collected list, so a long list of ticket ids needs no handling here.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(ticketIds, getMapperWithCurrentContext(batchMode)::getTestingTemplateIdsByTicketIds);
    }

    public GetTicketsByFilterResponse selectByFilter(TicketFilter ticketFilter, boolean initCountOfTicketsByFilter, boolean batchMode) {
        // The three preparation calls change the caller's filter before the query runs, and the
        // requested sort column names are validated before wrapParams and the default sorts are
        // applied.
        ticketFilter.validateSortEntitiesColumnNames();
        ticketFilter.wrapParams();
        ticketFilter.addDefaultSortsIfNecessary();
        List<Ticket> tickets = getMapperWithCurrentContext(batchMode).selectByFilter(ticketFilter);
        // A null or empty result returns a count of 0 even when no count was requested, and the
        // count query is skipped.
        if (CollectionUtils.isEmpty(tickets)) {
            return new GetTicketsByFilterResponse(0, new ArrayList<>());
        }
        // Stays null when the caller did not ask for a count, so the response holds null rather
        // than 0 in that case.
        Integer countOfTicketsByFilter = null;
        if (initCountOfTicketsByFilter) {
            // The count runs on the same filter that was already prepared, so it uses the same
            // conditions as the rows just fetched.
            countOfTicketsByFilter = getCountOfTicketsByFilter(ticketFilter, batchMode);
        }
        return new GetTicketsByFilterResponse(countOfTicketsByFilter, tickets);
    }

    public Integer getCountOfTicketsByFilter(TicketFilter ticketFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfTicketsByFilter(ticketFilter);
    }

    public List<Ticket> getTicketsByTrackedObjectIdsAndOrganizationId(String organizationId, List<String> trackedObjectIds, boolean batchMode) {
        // CollectionUtils.size returns 0 for a null list.
        int numberOfElementsInList = CollectionUtils.size(trackedObjectIds);
        List<Ticket> tickets = new ArrayList<>();
        // The lambda calls getMapperWithCurrentContext again for each sublist, and adds that
        // sublist's tickets to the one shared list in the order performPartialOperation calls it.
        performPartialOperation(numberOfElementsInList, trackedObjectIds, _trackedObjectIds -> tickets.addAll(getMapperWithCurrentContext(batchMode)
                .getTicketsByTrackedObjectIdsAndOrganizationId(organizationId, _trackedObjectIds)));
        return tickets;
    }

    public List<PairOfStringAndInteger> getCountOfTicketsByTrackedObjectIds(List<String> trackedObjectIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(trackedObjectIds, getMapperWithCurrentContext(batchMode)::getCountOfTicketsByTrackedObjectIds);
    }

    public List<PairOfStringAndInteger> getCountOfTicketsByReleaseIds(String organizationId, List<String> releaseIds, boolean batchMode) {
        // Same pattern as getTicketsByTrackedObjectIdsAndOrganizationId; organizationId is fixed
        // and only the release ids are split.
        int numberOfElementsInList = CollectionUtils.size(releaseIds);
        List<PairOfStringAndInteger> pairOfStringAndIntegerList = new ArrayList<>();
        // The count pairs from each sublist are appended as they are; pairs from different parts
        // are not merged.
        performPartialOperation(numberOfElementsInList, releaseIds, _releaseIds -> pairOfStringAndIntegerList.addAll(getMapperWithCurrentContext(batchMode)
                .getCountOfTicketsByReleaseIds(organizationId, _releaseIds)));
        return pairOfStringAndIntegerList;
    }

    public int getCountOfTicketsByTypeOrganizationId(TicketType ticketType, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfTicketsByTypeOrganizationId(ticketType, organizationId);
    }

    public Integer getMaxTicketNumberByOrganizationIdAndPrefix(String organizationId, String prefix, Integer substringLength, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getMaxTicketNumberByOrganizationIdAndPrefix(organizationId, prefix, substringLength);
    }

    public int setAttachedFalseByTicketIdAndTrackedObjectIds(String ticketId, List<String> trackedObjectIds, boolean batchMode) {
        int numberOfElementsInList = CollectionUtils.size(trackedObjectIds);
        // A MutableInt is used because a lambda may capture only effectively final locals; each
        // part's updated-row count is added to it, so parts that return 3 and 5 give 8.
        MutableInt countOfUpdatedRowsWrapper = new MutableInt(0);
        performPartialOperation(
                numberOfElementsInList,
                trackedObjectIds,
                _trackedObjectIds -> countOfUpdatedRowsWrapper.add(getMapperWithCurrentContext(batchMode).setAttachedFalseByTicketIdAndTrackedObjectIds(ticketId, _trackedObjectIds))
        );
        return countOfUpdatedRowsWrapper.getValue();
    }

    public List<TicketRelation> getTicketRelationsByIds(List<String> ids, boolean batchMode) {
        // Goes through the list helper because the id list may be long.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(ids, getMapperWithCurrentContext(batchMode)::getTicketRelationsByIds);
    }

    public List<TicketToTrackedObjectLink> getTicketToTrackedObjectLinksByTicketId(String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTicketToTrackedObjectLinksByTicketId(ticketId);
    }

    public List<TicketToTrackedObjectLink> getTicketToTrackedObjectLinksByTicketIds(List<String> ticketIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(ticketIds, getMapperWithCurrentContext(batchMode)::getTicketToTrackedObjectLinksByTicketIds);
    }

    public List<TicketToTrackedObjectLink> getTicketToTrackedObjectLinksByTrackedObjectId(String trackedObjectId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTicketToTrackedObjectLinksByTrackedObjectId(trackedObjectId);
    }

    public List<TicketToTrackedObjectLink> getTicketToTrackedObjectLinksByTrackedObjectIds(List<String> trackedObjectIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(trackedObjectIds, getMapperWithCurrentContext(batchMode)::getTicketToTrackedObjectLinksByTrackedObjectIds);
    }

    public List<String> getAlertIdsByTicketId(String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getAlertIdsByTicketId(ticketId);
    }

    public List<Ticket> getAvailableTicketsForNextTicketReuseByTargetTicketIdAndTargetLandscapeId(String currentTicketId, String targetLandscapeId,
                                                                                                  boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getAvailableTicketsForNextTicketReuseByTargetTicketIdAndTargetLandscapeId(currentTicketId, targetLandscapeId);
    }

    public int deleteTicketRelationsByIds(List<String> ids, boolean batchMode) {
        // The inherited int helper works with the mapper's int result for the given ids; the same
        // pattern is used by all the deletes by id list below.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteTicketRelationsByIds);
    }

    public int deleteTicketRelationsByTicketIds(List<String> ticketIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ticketIds, getMapperWithCurrentContext(batchMode)::deleteTicketRelationsByTicketIds);
    }

    public int deleteLinksOnAlertsByTicketIds(List<String> ticketIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ticketIds, getMapperWithCurrentContext(batchMode)::deleteLinksOnAlertsByTicketIds);
    }

    public int deleteLinksOnTrackedObjectsByTicketIds(List<String> ticketIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ticketIds, getMapperWithCurrentContext(batchMode)::deleteLinksOnTrackedObjectsByTicketIds);
    }

    public int deleteLinksOnTrackedObjectsByTrackedObjectIds(List<String> trackedObjectIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(trackedObjectIds, getMapperWithCurrentContext(batchMode)::deleteLinksOnTrackedObjectsByTrackedObjectIds);
    }

    public int deleteLinksOnTrackedObjectsByTicketIdAndTrackedObjectIds(String ticketId, List<String> trackedObjectIds, boolean batchMode) {
        int numberOfElementsInList = CollectionUtils.size(trackedObjectIds);
        // Same accumulation as setAttachedFalseByTicketIdAndTrackedObjectIds: ticketId is fixed
        // and each part's deleted-row count is added.
        MutableInt countOfDeletedRowsWrapper = new MutableInt(0);
        performPartialOperation(
                numberOfElementsInList,
                trackedObjectIds,
                _trackedObjectIds -> countOfDeletedRowsWrapper
                        .add(getMapperWithCurrentContext(batchMode).deleteLinksOnTrackedObjectsByTicketIdAndTrackedObjectIds(ticketId, _trackedObjectIds))
        );
        // Returns the total over all parts; it is 0 when trackedObjectIds is null or empty, unless
        // performPartialOperation calls the lambda in that case.
        return countOfDeletedRowsWrapper.getValue();
    }

    public int deleteByReleaseIds(List<String> releaseIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(releaseIds, getMapperWithCurrentContext(batchMode)::deleteByReleaseIds);
    }

    public int deleteByIds(List<String> ticketIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ticketIds, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public int addTicketRelation(TicketRelation ticketRelation, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).addTicketRelation(ticketRelation);
    }

    public List<TicketRelation> getTicketRelationsByTicketId(String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTicketRelationsByTicketId(ticketId);
    }

    public int insert(Ticket ticket, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(ticket);
    }

    /**
     * This overload has no flag and calls the no-argument getMapperWithCurrentContext(), not
     * isBatchContext() as the search overloads do.
     */
    public int update(Ticket ticket) {
        return getMapperWithCurrentContext().update(ticket);
    }

    public int update(Ticket ticket, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(ticket);
    }

    public int addLinkBetweenTicketAndAlert(String ticketId, String alertId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).addLinkBetweenTicketAndAlert(ticketId, alertId);
    }

    public int insertTicketToTrackedObjectLink(TicketToTrackedObjectLink ticketToTrackedObjectLink, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insertTicketToTrackedObjectLink(ticketToTrackedObjectLink);
    }

    public int updateTicketToTrackedObjectLink(TicketToTrackedObjectLink ticketToTrackedObjectLink, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateTicketToTrackedObjectLink(ticketToTrackedObjectLink);
    }

    public List<PairOfStrings> selectTicketIdToTagIdLinks(List<String> ticketIds, boolean batchMode) {
        // Link pairs for many ticket ids are fetched through the list helper.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(ticketIds, getMapperWithCurrentContext(batchMode)::selectTicketIdToTagIdLinks);
    }

    public int updateTicketToTrackedObjectLinkIncludingPrimaryKey(TicketToTrackedObjectLink ticketToTrackedObjectLink, String oldTicketId,
                                                                  String oldTrackedObjectId, boolean batchMode) {
        // The old ticket id and the old tracked-object id name the row to change, because the link
        // object itself may carry new key values.
        return getMapperWithCurrentContext(batchMode).updateTicketToTrackedObjectLinkIncludingPrimaryKey(ticketToTrackedObjectLink,
                oldTicketId, oldTrackedObjectId);
    }

    /**
     * Uses the no-argument getMapperWithCurrentContext(), like update(Ticket).
     */
    public int insertTicketToTrackedObjectLink(TicketToTrackedObjectLink ticketToTrackedObjectLink) {
        return getMapperWithCurrentContext().insertTicketToTrackedObjectLink(ticketToTrackedObjectLink);
    }

    // Splits the search by the first id list that has more than 2000 elements, otherwise by landscape ids
    private <T> List<T> executeTicketSearchCriteria(TicketSearchCriteria ticketSearchCriteria,
                                                    Function<TicketSearchCriteria, List<T>> mapperMethod) {
        // Adds up the sizes of all five lists and passes the sum to performPartialOperation as the
        // element count, although only one list is split below; for example, 2500 ticket ids plus
        // 10 landscape ids gives 2510.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(ticketSearchCriteria);
        List<T> resultObject = new ArrayList<>();
        // Only one copy is made and it is reused: each part overwrites just the chosen list on it,
        // while every other list keeps its full original value, so each query combines one part
        // with the rest of the criteria unchanged.
        TicketSearchCriteria partialTicketSearchCriteria = TicketSearchCriteria.copyTicketSearchCriteria(ticketSearchCriteria);
        // The branches are tried in a fixed order, and only the first list larger than
        // MAX_NUMBER_OF_ELEMENTS_IN_LIST is split; for example, with 2500 ticket ids and 3000
        // release ids the ticket ids are split, and all 3000 release ids go with every part.
        if (CollectionUtils.size(ticketSearchCriteria.getTechnicalTicketIds()) > MAX_NUMBER_OF_ELEMENTS_IN_LIST) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    ticketSearchCriteria.getTechnicalTicketIds(),
                    _technicalTicketIds -> {
                        partialTicketSearchCriteria.setTechnicalTicketIds(_technicalTicketIds);
                        // Each part's rows are appended to the shared result with no removal of
                        // duplicates, in the order the parts are processed.
                        resultObject.addAll(mapperMethod.apply(partialTicketSearchCriteria));
                    }
            );
        } else if (CollectionUtils.size(ticketSearchCriteria.getTicketIds()) > MAX_NUMBER_OF_ELEMENTS_IN_LIST) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    ticketSearchCriteria.getTicketIds(),
                    _ticketIds -> {
                        partialTicketSearchCriteria.setTicketIds(_ticketIds);
                        resultObject.addAll(mapperMethod.apply(partialTicketSearchCriteria));
                    }
            );
        } else if (CollectionUtils.size(ticketSearchCriteria.getTestingTemplateIds()) > MAX_NUMBER_OF_ELEMENTS_IN_LIST) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    ticketSearchCriteria.getTestingTemplateIds(),
                    _testingTemplateIds -> {
                        partialTicketSearchCriteria.setTestingTemplateIds(_testingTemplateIds);
                        resultObject.addAll(mapperMethod.apply(partialTicketSearchCriteria));
                    }
            );
        } else if (CollectionUtils.size(ticketSearchCriteria.getReleaseIds()) > MAX_NUMBER_OF_ELEMENTS_IN_LIST) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    ticketSearchCriteria.getReleaseIds(),
                    _releaseIds -> {
                        partialTicketSearchCriteria.setReleaseIds(_releaseIds);
                        resultObject.addAll(mapperMethod.apply(partialTicketSearchCriteria));
                    }
            );
        } else {
            // Landscape ids are split whenever no earlier list is over the limit, which includes
            // the case where every list is small; if the landscape list is null or empty, what
            // happens is up to performPartialOperation.
            performPartialOperation(
                    numberOfElementsInAllLists,
                    ticketSearchCriteria.getLandscapeIds(),
                    _landscapeIds -> {
                        partialTicketSearchCriteria.setLandscapeIds(_landscapeIds);
                        resultObject.addAll(mapperMethod.apply(partialTicketSearchCriteria));
                    }
            );
        }
        // Holds the combined rows of every part, or stays empty if no mapper call was made or none
        // returned rows.
        return resultObject;
    }

    /**
     * Adds up the sizes of the five id lists that the search may split, and a null list counts as
     * 0.
     */
    private int getNumberOfElementsInAllLists(TicketSearchCriteria ticketSearchCriteria) {
        int numberOfElementsInAllLists = 0;

        numberOfElementsInAllLists += CollectionUtils.size(ticketSearchCriteria.getTechnicalTicketIds());
        numberOfElementsInAllLists += CollectionUtils.size(ticketSearchCriteria.getTicketIds());
        numberOfElementsInAllLists += CollectionUtils.size(ticketSearchCriteria.getTestingTemplateIds());
        numberOfElementsInAllLists += CollectionUtils.size(ticketSearchCriteria.getReleaseIds());
        numberOfElementsInAllLists += CollectionUtils.size(ticketSearchCriteria.getLandscapeIds());
        return numberOfElementsInAllLists;
    }

}
