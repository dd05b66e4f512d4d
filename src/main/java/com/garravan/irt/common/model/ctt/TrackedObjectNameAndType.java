package com.garravan.irt.common.model.ctt;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Name and type of a tracked object, used as a map key.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TrackedObjectNameAndType implements Serializable {

    private String name;

    private TrackedObjectType type;
}
