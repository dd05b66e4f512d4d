package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.CpiAlertMetadataSearchCriteria;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.dao.CpiAlertMetadataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to cpi alert metadata data through CpiAlertMetadataMapper.
 */
@Component
@DaoComponent
public class CpiAlertMetadataDao extends AbstractDao<CpiAlertMetadataMapper> {

    public CpiAlertMetadataDao(CpiAlertMetadataMapper mapper,
            @Qualifier("batchCpiAlertMetadataMapper") CpiAlertMetadataMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<CpiAlertMetadata> searchByCriteria(CpiAlertMetadataSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }

    /**
     * Stores the metadata together with the custom headers of its message metadata.
     */
    public int insertCpiAlertMetadataWithCustomHeaders(CpiAlertMetadata cpiAlertMetadata) {
        return getMapperWithCurrentContext().insertCpiAlertMetadataWithCustomHeaders(cpiAlertMetadata);
    }
}
