package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.TransportToTicketLink;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * MyBatis mapper for transport rows; statements in the XML file of the same name.
 */
@Mapper
public interface TransportMapper {

    List<Transport> searchByCriteria(TransportSearchCriteria criteria);

    Transport getByIdAndOrganizationId(String id, String organizationId);

    TransportItem getTransportItemByIdAndOrganizationId(String id, String organizationId);

    Transport getTransportByIdOrTechnicalId(String transportTechnicalId, String organizationId);

    int updateTransportItem(TransportItem targetTransportItem);

    List<TransportToTicketLink> selectTransportToTicketLinksByTransportIds(List<String> transportIds);

    int deleteTransportItemsByTrackedObjectIds(List<String> trackedObjectIds);

    int deleteTransportItemsByTransportIds(List<String> transportIds);

    int deleteTransportToTicketLinksByTransportIds(List<String> transportIds);

    int deleteByIdsAndOrganizationId(List<String> ids, String organizationId);

    int update(Transport transport);

    int addLinkBetweenTransportAndTicket(String transportId, String ticketId);

    List<String> getTransportIdsByTicketId(String ticketId);

    List<TransportItem> getTransportItemsRequiringSynchronizationByAgentId(@Param("agentId") String agentId);

    /**
     * The highest number after the prefix among the organization's technical transport ids, null
     * when none has one.
     */
    Integer getMaxTransportNumberByOrganizationIdAndPrefix(String organizationId, String prefix, Integer startNumber);

    int insert(Transport transport);

    int insertTransportItem(TransportItem transportItem);
}
