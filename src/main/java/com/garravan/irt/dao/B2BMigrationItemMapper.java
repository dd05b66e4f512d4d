/*
 * MyBatis mapper for B2B migration items: single and list reads, insert and update of one item,
 * and bulk changes over id lists, some of them restricted to an organization id.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationItem;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface B2BMigrationItemMapper {

    List<B2BMigrationItem> selectByOrganizationId(String organizationId);

    B2BMigrationItem selectById(String id);

    B2BMigrationItem selectByIdAndOrganizationId(String id, String organizationId);

    List<B2BMigrationItem> selectByOperationMappingGroupIdAndCpiAgentId(String operationMappingGroupId, String cpiAgentId);

    void insert(B2BMigrationItem b2bMigrationItem);

    void update(B2BMigrationItem b2bMigrationItem);

    /**
     * Moves the given agreements to the target agreement group; the int is the row count MyBatis
     * reports for the statement.
     */
    int repointAgreementGroupId(List<String> agreementIds, String targetAgreementGroupId);

    int deleteByIds(List<String> ids);

    int deleteByIdsAndOrganizationId(List<String> ids, String organizationId);
}
