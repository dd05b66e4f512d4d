/*
 * MyBatis mapper for tickets and their related rows: links to tracked objects, links to alerts,
 * ticket-to-ticket relations and ticket-to-tag pairs. Reads go by id, technical id, criteria,
 * filter, tracked object ids or release ids, and the grouped counts come back as
 * PairOfStringAndInteger pairs. Every insert, update and delete returns a row count.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.filter.TicketFilter;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketRelation;
import com.garravan.irt.common.model.TicketShortInfo;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.projection.PairOfStrings;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TicketMapper {

    Ticket getById(String id);

    Ticket getByIdAndOrganizationId(String id, String organizationId);

    /**
     * Accepts either the ticket id or its technical ticket id in one argument, scoped to an
     * organization.
     */
    Ticket getByIdOrTechnicalIdAndOrganizationId(String idOrTechnicalTicketId, String organizationId);

    List<Ticket> searchByCriteria(TicketSearchCriteria ticketSearchCriteria);

    List<String> searchIdsByCriteria(TicketSearchCriteria ticketSearchCriteria);

    List<TicketShortInfo> searchShortInfosByCriteria(TicketSearchCriteria ticketSearchCriteria);

    List<Ticket> selectByFilter(TicketFilter ticketFilter);

    Integer getCountOfTicketsByFilter(TicketFilter ticketFilter);

    /**
     * Organization id comes first here, the reverse of getByIdAndOrganizationId, so positional
     * arguments must not be swapped.
     */
    List<Ticket> getByTrackedObjectIdAndOrganizationId(String organizationId, String trackedObjectId);

    List<String> getTestingTemplateIdsByTicketIds(List<String> ticketIds);

    List<TicketToTrackedObjectLink> getTicketToTrackedObjectLinksByTicketId(String ticketId);

    List<TicketToTrackedObjectLink> getTicketToTrackedObjectLinksByTicketIds(List<String> ticketIds);

    List<TicketToTrackedObjectLink> getTicketToTrackedObjectLinksByTrackedObjectId(String trackedObjectId);

    List<TicketToTrackedObjectLink> getTicketToTrackedObjectLinksByTrackedObjectIds(List<String> trackedObjectIds);

    List<String> getAlertIdsByTicketId(String ticketId);

    /**
     * Organization id first, as in getByTrackedObjectIdAndOrganizationId.
     */
    List<Ticket> getTicketsByTrackedObjectIdsAndOrganizationId(String organizationId, List<String> trackedObjectIds);

    List<PairOfStringAndInteger> getCountOfTicketsByTrackedObjectIds(List<String> trackedObjectIds);

    List<PairOfStringAndInteger> getCountOfTicketsByReleaseIds(String organizationId, List<String> releaseIds);

    List<String> getTicketIdsByTestCaseId(String testCaseId);

    List<Ticket> getAvailableTicketsForNextTicketReuseByTargetTicketIdAndTargetLandscapeId(String targetTicketId, String targetLandscapeId);

    int getCountOfTicketsByTypeOrganizationId(TicketType ticketType, String organizationId);

    /**
     * Returns a boxed Integer, so callers must allow for null; startNumber is passed alongside the
     * organization id and prefix.
     */
    Integer getMaxTicketNumberByOrganizationIdAndPrefix(String organizationId, String prefix, Integer startNumber);

    int insert(Ticket ticket);

    int update(Ticket ticket);

    int addLinkBetweenTicketAndAlert(String ticketId, String alertId);

    int insertTicketToTrackedObjectLink(TicketToTrackedObjectLink ticketToTrackedObjectLink);

    int updateTicketToTrackedObjectLink(TicketToTrackedObjectLink ticketToTrackedObjectLink);

    /**
     * Takes the link with its new values plus the current ticket id and tracked object id as
     * separate pointers, so the row can be found even when the link's own key columns change.
     */
    int updateTicketToTrackedObjectLinkIncludingPrimaryKey(TicketToTrackedObjectLink ticketToTrackedObjectLink, String ticketIdPointer, String trackedObjectIdPointer);

    /**
     * Sets a flag on the listed links of one ticket;
     * deleteLinksOnTrackedObjectsByTicketIdAndTrackedObjectIds takes the same arguments and
     * removes the rows.
     */
    int setAttachedFalseByTicketIdAndTrackedObjectIds(
        String ticketId,
        List<String> trackedObjectIds
    );

    int addTicketRelation(TicketRelation ticketRelation);

    List<TicketRelation> getTicketRelationsByTicketId(String ticketId);

    List<TicketRelation> getTicketRelationsByIds(List<String> ticketRelationIds);

    int deleteTicketRelationsByIds(List<String> ticketRelationIds);

    int deleteTicketRelationsByTicketIds(List<String> ticketIds);

    int deleteLinksOnAlertsByTicketIds(List<String> ticketIds);

    int deleteLinksOnTrackedObjectsByTicketIds(List<String> ticketIds);

    int deleteLinksOnTrackedObjectsByTrackedObjectIds(List<String> trackedObjectIds);

    int deleteLinksOnTrackedObjectsByTicketIdAndTrackedObjectIds(String ticketId, List<String> trackedObjectsIds);

    int deleteByReleaseIds(List<String> releaseIds);

    int deleteByIds(List<String> ticketIds);

    /**
     * Returns ticket id and tag id pairs as PairOfStrings for the given tickets.
     */
    List<PairOfStrings> selectTicketIdToTagIdLinks(List<String> ticketIds);
}
