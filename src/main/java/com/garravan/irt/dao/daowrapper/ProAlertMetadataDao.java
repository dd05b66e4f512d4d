package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.ProAlertMetadataSearchCriteria;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.dao.ProAlertMetadataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to pro alert metadata data through ProAlertMetadataMapper.
 */
@Component
@DaoComponent
public class ProAlertMetadataDao extends AbstractDao<ProAlertMetadataMapper> {

    public ProAlertMetadataDao(ProAlertMetadataMapper mapper,
            @Qualifier("batchProAlertMetadataMapper") ProAlertMetadataMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<ProAlertMetadata> searchByCriteria(ProAlertMetadataSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }
}
