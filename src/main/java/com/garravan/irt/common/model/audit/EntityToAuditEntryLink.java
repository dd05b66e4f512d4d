package com.garravan.irt.common.model.audit;

import com.garravan.irt.common.model.enumeration.EntityType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Link between an audit entry and an entity it is about.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EntityToAuditEntryLink implements Serializable {

    private String auditEntryId;

    private String entityId;

    private EntityType entityType;
}
