package com.garravan.irt.dao.migration;

import com.garravan.irt.common.model.projection.PairOfStringAndMessageMonitorFilterStatus;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.common.model.transport.Transport;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper with the statements of the data migrations of release 2.11.
 */
@Mapper
public interface Migration_2_11_Mapper {

    List<PairOfStrings> getAllTransportIdAndTicketIdPairsByOrganizationId(String organizationId);

    List<PairOfStringAndMessageMonitorFilterStatus> getAllMessageMonitorFilterIdAndMessageMonitorFilterStatusPairsByOrganizationId(String organizationId);

    int updateTechnicalTransportId(Transport transport);
}
