package com.garravan.irt.dao.migration;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.projection.IntegrationPackageData;
import com.garravan.irt.common.model.projection.TripleOfStrings;
import com.garravan.irt.common.model.transport.Transport;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper with the statements of the data migrations of release 2.13.
 */
@Mapper
public interface Migration_2_13_Mapper {

    List<TripleOfStrings> getAllCpiObjectDataIdAndIntegrationPackageIdAndAdditionalDataByOrganizationId(String organizationId);

    List<IntegrationPackageData> getAllIntegrationPackageDataByOrganizationId(String organizationId);

    List<Transport> selectTransportsByOrganizationId(String organizationId);

    List<Landscape> selectLandscapesByOrganizationId(String organizationId);

    int updatePackageNameAndAdditionalDataForCpiObjectData(String cpiObjectDataId, String packageName, String additionalData);
}
