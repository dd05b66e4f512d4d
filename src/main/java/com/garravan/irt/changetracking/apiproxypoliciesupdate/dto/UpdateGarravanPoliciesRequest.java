package com.garravan.irt.changetracking.apiproxypoliciesupdate.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Adds (or resets) or removes the Garravan error handling policies on API proxies of an API
 * Management agent, given by the ids of their tracked objects.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class UpdateGarravanPoliciesRequest implements Serializable {

    private String agentId;
    private List<String> apiProxyTrackedObjectIds = new ArrayList<>();
    private Action action;

    public enum Action {
        ADD_OR_RESET,
        REMOVE
    }
}
