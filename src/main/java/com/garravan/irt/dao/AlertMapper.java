package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.model.supporttool.Alert;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for alert rows; statements in the XML file of the same name.
 */
@Mapper
public interface AlertMapper {

    Alert getByIdAndOrganizationId(String id, String organizationId);

    List<Alert> getByTicketId(String ticketId);

    List<Alert> searchByCriteria(AlertSearchCriteria criteria);

    List<String> getAttachmentIdsByAlertId(String alertId);

    int deleteCreatedBefore(String organizationId, Date createdBefore);

    int update(Alert alert);

    int insert(Alert alert);

    Alert getById(String id);

    int addLinkBetweenAlertAndAttachment(String alertId, String attachmentId);
}
