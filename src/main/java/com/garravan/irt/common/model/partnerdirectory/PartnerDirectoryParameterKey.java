package com.garravan.irt.common.model.partnerdirectory;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Identifies a Partner Directory entry: a string or binary parameter by pid and id, an alternative
 * partner also by agency and scheme.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PartnerDirectoryParameterKey implements Serializable {

    private String pid;

    private String id;

    private TrackedObjectType type;

    private String agency;

    private String scheme;
}
