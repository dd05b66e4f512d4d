package com.garravan.irt.common.model.devops;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The source and target name mapping entries of one object on one landscape.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TrackedObjectNameMappingGroup implements Serializable {

    private TrackedObjectNameMapping sourceMapping;

    private TrackedObjectNameMapping targetMapping;
}
