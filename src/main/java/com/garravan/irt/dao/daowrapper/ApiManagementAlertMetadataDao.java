package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.ApiManagementAlertMetadataSearchCriteria;
import com.garravan.irt.common.model.supporttool.ApiManagementAlertMetadata;
import com.garravan.irt.dao.ApiManagementAlertMetadataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to api management alert metadata data through ApiManagementAlertMetadataMapper.
 */
@Component
@DaoComponent
public class ApiManagementAlertMetadataDao extends AbstractDao<ApiManagementAlertMetadataMapper> {

    public ApiManagementAlertMetadataDao(ApiManagementAlertMetadataMapper mapper,
            @Qualifier("batchApiManagementAlertMetadataMapper") ApiManagementAlertMetadataMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<ApiManagementAlertMetadata> searchByCriteria(ApiManagementAlertMetadataSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }
}
