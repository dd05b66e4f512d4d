package com.garravan.irt.service.b2b.businessentities.api;

import com.garravan.irt.common.progress.AbstractProcessRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Common part of the requests of business entity processes: the CPI agent whose Trading Partner
 * Management is changed.
 */
@Getter
@Setter
@ToString(callSuper = true)
public abstract class AbstractBusinessEntityRequest extends AbstractProcessRequest {

    private String agentId;
}
