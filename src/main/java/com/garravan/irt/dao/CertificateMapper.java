/*
 * MyBatis mapper for certificates, with every read and the delete scoped by organization id.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.Certificate;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CertificateMapper {

    List<Certificate> selectAll(String organizationId);

    Certificate selectByIdAndOrganizationId(String id, String organizationId);

    /**
     * With a single-object return, MyBatis raises TooManyResultsException if the query yields more
     * than one row.
     */
    Certificate selectByNameAndOrganizationId(String name, String organizationId);

    void insert(Certificate certificate);

    void deleteByIdAndOrganizationId(String id, String organizationId);

}
