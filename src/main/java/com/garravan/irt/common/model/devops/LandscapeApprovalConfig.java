package com.garravan.irt.common.model.devops;

import com.garravan.irt.common.model.projection.UserInfo;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether transports into a landscape (or one of its items) need approval, and by whom.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LandscapeApprovalConfig implements Serializable {

    private boolean requireApproval;

    private List<UserInfo> reviewers;

    /**
     * Definition of the landscape item the config belongs to; null for the whole landscape.
     */
    private String landscapeItemDefinition;
}
