package com.garravan.irt.common.model.partnerdirectory;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Describes a Partner Directory entry to create or update: pid, id, content type (binary
 * parameters), type, the agent of the tenant, the tracked object it comes from and, for an
 * alternative partner, agency and scheme.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PartnerDirectoryParameterMetadata implements Serializable {

    private String pid;

    private String id;

    private String contentType;

    private TrackedObjectType type;

    private String agentId;

    /**
     * Id of the tracked object the entry is copied from; null for new entries.
     */
    private String sourceTrackedObjectId;

    private String agency;

    private String scheme;
}
