/*
 * Writes CPI integration object data through a MyBatis mapper chosen by the inherited AbstractDao,
 * with a batchMode overload for each operation. Writes return the mapper's int result. The
 * flagless insert calls the no-argument mapper lookup, while the flagless update passes
 * isBatchContext() to the flagged overload.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.dao.CpiIntegrationObjectDataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class CpiIntegrationObjectDataDao extends AbstractDao<CpiIntegrationObjectDataMapper> {

    public CpiIntegrationObjectDataDao(CpiIntegrationObjectDataMapper cpiIntegrationObjectDataMapper,
                                       @Qualifier("batchCpiIntegrationObjectDataMapper") CpiIntegrationObjectDataMapper batchCpiIntegrationObjectDataMapper,
                                       SqlSessionFactory sqlSessionFactory) {
        super(cpiIntegrationObjectDataMapper, batchCpiIntegrationObjectDataMapper, sqlSessionFactory);
    }

    /**
     * The method reference calls getMapperWithCurrentContext(batchMode) once, before the inherited
     * helper splits the ids, so every sub-list goes to the same mapper.
     */
    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                ids,
                getMapperWithCurrentContext(batchMode)::deleteByIds
        );
    }

    public int insert(CpiIntegrationObjectData cpiIntegrationObjectData) {
        return getMapperWithCurrentContext().insert(cpiIntegrationObjectData);
    }

    public int insert(CpiIntegrationObjectData cpiIntegrationObjectData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(cpiIntegrationObjectData);
    }

    /**
     * isBatchContext() supplies the flag here, so this call behaves like update(data, true) inside
     * a batch context and like update(data, false) outside it.
     */
    public int update(CpiIntegrationObjectData cpiIntegrationObjectData) {
        return update(cpiIntegrationObjectData, isBatchContext());
    }

    public int update(CpiIntegrationObjectData cpiIntegrationObjectData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(cpiIntegrationObjectData);
    }

    /**
     * Changes only the technical name of one row, without passing a full object to update.
     */
    public int updateTechnicalNameById(String id, String technicalName, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateTechnicalNameById(id, technicalName);
    }
}
