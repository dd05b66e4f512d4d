package com.garravan.irt.dao;

import java.util.List;

import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.audit.EntityToAuditEntryLink;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for audit entries and their links to entities; statements in the XML file of the
 * same name.
 */
@Mapper
public interface AuditEntryMapper {

    int insert(AuditEntry auditEntry);

    int insertLinks(List<EntityToAuditEntryLink> links);
}
