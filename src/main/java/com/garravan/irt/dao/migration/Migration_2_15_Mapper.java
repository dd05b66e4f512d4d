package com.garravan.irt.dao.migration;

import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.projection.TripleOfStrings;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper with the statements of the data migrations of release 2.15.
 */
@Mapper
public interface Migration_2_15_Mapper {

    List<PairOfStrings> getComparisonSettingsDataIdAndAgentId(String defaultOrganizationId);

    TripleOfStrings getMessageAndPartnerAndOrderExpressionsByRecordingRequestId(String recordingRequestId);

    int updateComparisonSettingsDataPlatform(String comparisonSettingsDataId, Platform platform);
}
