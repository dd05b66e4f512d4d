package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.MetricAlertMetadataSearchCriteria;
import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;
import com.garravan.irt.dao.MetricAlertMetadataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to metric alert metadata data through MetricAlertMetadataMapper.
 */
@Component
@DaoComponent
public class MetricAlertMetadataDao extends AbstractDao<MetricAlertMetadataMapper> {

    public MetricAlertMetadataDao(MetricAlertMetadataMapper mapper,
            @Qualifier("batchMetricAlertMetadataMapper") MetricAlertMetadataMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<MetricAlertMetadata> searchByCriteria(MetricAlertMetadataSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }
}
