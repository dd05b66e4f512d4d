package com.garravan.irt.dao;

import com.garravan.irt.common.model.MigrationTemplate;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for migration template rows; statements in the XML file of the same name.
 */
@Mapper
public interface MigrationTemplateMapper {

    List<MigrationTemplate> selectMigrationTemplates(String organizationId);

    MigrationTemplate selectByIdAndOrganizationId(String id, String organizationId);

    int update(MigrationTemplate migrationTemplate);

    void insert(MigrationTemplate migrationTemplate);

    int deleteByIdAndOrganizationId(String id, String organizationId);
}
