package com.garravan.irt.common.model.transport;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A receiver interface of an ICO receiver in the projection of the ICO onto a target system: its
 * routing condition, its operation mapping and whether it is excluded.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InterfaceProjectionConfig implements Serializable {

    private String name;

    private String condition;

    private String mapping;

    private boolean excluded;
}
