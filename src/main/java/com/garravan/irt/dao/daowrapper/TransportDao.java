package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.TransportMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to transport data through TransportMapper.
 */
@Component
@DaoComponent
public class TransportDao extends AbstractDao<TransportMapper> {

    public TransportDao(TransportMapper mapper,
            @Qualifier("batchTransportMapper") TransportMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<Transport> searchByCriteria(TransportSearchCriteria criteria) {
        return getMapperWithCurrentContext().searchByCriteria(criteria);
    }

    public List<Transport> searchByCriteria(TransportSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }

    public Transport getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public TransportItem getTransportItemByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTransportItemByIdAndOrganizationId(id, organizationId);
    }

    public Transport getTransportByIdOrTechnicalId(String transportTechnicalId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTransportByIdOrTechnicalId(transportTechnicalId, organizationId);
    }

    public int updateTransportItem(TransportItem targetTransportItem) {
        return getMapperWithCurrentContext().updateTransportItem(targetTransportItem);
    }

    public int updateTransportItem(TransportItem targetTransportItem, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateTransportItem(targetTransportItem);
    }

    public List<TransportToTicketLink> selectTransportToTicketLinksByTransportIds(List<String> transportIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(transportIds, getMapperWithCurrentContext(batchMode)::selectTransportToTicketLinksByTransportIds);
    }

    public int deleteTransportItemsByTrackedObjectIds(List<String> trackedObjectIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(trackedObjectIds, getMapperWithCurrentContext(batchMode)::deleteTransportItemsByTrackedObjectIds);
    }

    public int deleteTransportItemsByTransportIds(List<String> transportIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(transportIds, getMapperWithCurrentContext(batchMode)::deleteTransportItemsByTransportIds);
    }

    public int deleteTransportToTicketLinksByTransportIds(List<String> transportIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(transportIds, getMapperWithCurrentContext(batchMode)::deleteTransportToTicketLinksByTransportIds);
    }

    public int deleteByIdsAndOrganizationId(List<String> ids, String organizationId, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, chunk -> getMapperWithCurrentContext(batchMode).deleteByIdsAndOrganizationId(chunk, organizationId));
    }

    public int update(Transport transport) {
        return getMapperWithCurrentContext().update(transport);
    }

    public int update(Transport transport, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(transport);
    }

    public int addLinkBetweenTransportAndTicket(String transportId, String ticketId) {
        return getMapperWithCurrentContext().addLinkBetweenTransportAndTicket(transportId, ticketId);
    }

    public int addLinkBetweenTransportAndTicket(String transportId, String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).addLinkBetweenTransportAndTicket(transportId, ticketId);
    }

    public List<String> getTransportIdsByTicketId(String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTransportIdsByTicketId(ticketId);
    }

    /**
     * The transport items of the agent's landscape items that wait for a synchronization to find
     * their objects.
     */
    public List<TransportItem> getTransportItemsRequiringSynchronizationByAgentId(String agentId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTransportItemsRequiringSynchronizationByAgentId(agentId);
    }

    public Integer getMaxTransportNumberByOrganizationIdAndPrefix(String organizationId, String prefix, Integer startNumber, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getMaxTransportNumberByOrganizationIdAndPrefix(organizationId, prefix, startNumber);
    }

    public int insert(Transport transport) {
        return getMapperWithCurrentContext().insert(transport);
    }

    public int insertTransportItem(TransportItem transportItem) {
        return getMapperWithCurrentContext().insertTransportItem(transportItem);
    }
}
