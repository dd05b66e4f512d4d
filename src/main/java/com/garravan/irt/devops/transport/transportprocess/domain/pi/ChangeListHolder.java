package com.garravan.irt.devops.transport.transportprocess.domain.pi;

import com.garravan.integration.directory.dto.ChangeListID;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The PI changelist a transport process writes its objects into; created on first use.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ChangeListHolder implements Serializable {

    private ChangeListID changeListID;
    private String changeListName;
    private String changeListDescription;

    public boolean isChangeListCreated() {
        return changeListID != null && changeListID.getChangeListID() != null;
    }
}
