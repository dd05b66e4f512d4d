package com.garravan.irt.devops.transport.transportconfiguration.pi.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * What a transport of a PI/PO object changes on the target: the scope of the change and one entry
 * per changed property.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ChangeLog implements Serializable {

    private ChangeScope changeScope;
    private List<TransportChangeLogEntry> entries = new ArrayList<>();

    /**
     * Whether the object is new on the target, changed there, left as it is, or could not be
     * compared (the target state is unknown).
     */
    public enum ChangeScope {
        NEW_OBJECT,
        CHANGED_OBJECT,
        NO_CHANGES,
        TARGET_STATE_UNKNOWN
    }
}
