package com.garravan.irt.common.facade;

import com.garravan.irt.common.facade.dto.BuildComparisonReportOfOldAndNewMessageMappingsRequest;

import java.io.ByteArrayOutputStream;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Comparison reports of message mappings.
 */
public interface MessageMappingReportBuilderServiceFacade {

    /**
     * The report file name (left) and the report content (right).
     */
    MutablePair<String, ByteArrayOutputStream> buildMessageMappingsReportForCpiObject(
        BuildComparisonReportOfOldAndNewMessageMappingsRequest request, String organizationId
    );
}
