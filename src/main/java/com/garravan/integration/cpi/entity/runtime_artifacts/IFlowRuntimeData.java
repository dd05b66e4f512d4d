package com.garravan.integration.cpi.entity.runtime_artifacts;

@lombok.Data
public class IFlowRuntimeData {
}
