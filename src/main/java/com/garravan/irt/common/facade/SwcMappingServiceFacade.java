package com.garravan.irt.common.facade;

import com.garravan.irt.common.exception.SwcMappingNotFoundException;

import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Software component mappings of a PI agent as stored with its tracked objects.
 */
public interface SwcMappingServiceFacade {

    Map<String, String> getSwcIdToSwcNameMapFromDB(String agentId, String organizationId, boolean batchMode);

    Map<String, LinkedHashSet<String>> getSwcIdsMappingFromDB(String agentId, String organizationId, boolean batchMode) throws SwcMappingNotFoundException;
}
