package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for external configuration store entry rows; statements in the XML file of the same name.
 */
@Mapper
public interface ExternalConfigurationStoreEntryMapper {

    List<ExternalConfigurationStoreEntry> searchByCriteria(ExternalConfigurationStoreEntrySearchCriteria criteria);

    ExternalConfigurationStoreEntry getByIdAndOrganizationId(String id, String organizationId);

    ExternalConfigurationStoreEntry getById(String id);

    int insert(ExternalConfigurationStoreEntry externalConfigurationStoreEntry);

    int update(ExternalConfigurationStoreEntry externalConfigurationStoreEntry);
}
