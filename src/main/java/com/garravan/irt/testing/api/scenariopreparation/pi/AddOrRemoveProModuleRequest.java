package com.garravan.irt.testing.api.scenariopreparation.pi;

import com.garravan.irt.pro.integration.util.IntegrationConstants.ModuleType;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Adds the message recording module to the channels of a PI/PO scenario, or removes it; with no
 * module type the preparation takes it from the object's message retrieving way.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AddOrRemoveProModuleRequest extends ScenarioUpdateRequest {

    public static final String ADD_TYPE = "AddProModuleRequest";
    public static final String REMOVE_TYPE = "RemoveProModuleRequest";

    private ModuleType moduleType;

    public AddOrRemoveProModuleRequest() {
        super(ADD_TYPE);
    }

    public AddOrRemoveProModuleRequest(boolean add) {
        super(add ? ADD_TYPE : REMOVE_TYPE);
    }
}
