package com.garravan.irt.common.model.ctt;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A change the tool itself made on an SAP system (a new version, a deployment, an undeployment),
 * kept until the synchronization finds the change and credits it to the user who triggered it.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString(callSuper = true)
public class ObjectVersionChangedByGarravan extends AbstractEntity {

    private String organizationId;
    private String agentId;
    private ChangeType changeType;
    private TrackedObjectType objectType;
    private String objectName;
    private Date executedOn;
    private String executedBy;

    /**
     * What the tool did with the object.
     */
    public enum ChangeType {
        NEW_VERSION,
        DEPLOYED,
        UNDEPLOYED
    }
}
