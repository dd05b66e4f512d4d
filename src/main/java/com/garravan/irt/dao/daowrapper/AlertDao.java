package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.dao.AlertMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to alert data through AlertMapper.
 */
@Component
@DaoComponent
public class AlertDao extends AbstractDao<AlertMapper> {

    public AlertDao(AlertMapper mapper,
            @Qualifier("batchAlertMapper") AlertMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public Alert getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public List<Alert> getByTicketId(String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByTicketId(ticketId);
    }

    public List<Alert> searchByCriteria(AlertSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }

    public List<String> getAttachmentIdsByAlertId(String alertId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getAttachmentIdsByAlertId(alertId);
    }

    /**
     * Deletes the organization's alerts created before the date with their metadata, attachments
     * and ticket links.
     */
    public int deleteCreatedBefore(String organizationId, Date createdBefore) {
        return getMapperWithCurrentContext().deleteCreatedBefore(organizationId, createdBefore);
    }

    public int update(Alert alert, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(alert);
    }

    public Alert getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }
}
