package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.dao.ScriptTestCaseMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to script test case data through ScriptTestCaseMapper.
 */
@Component
@DaoComponent
public class ScriptTestCaseDao extends AbstractDao<ScriptTestCaseMapper> {

    public ScriptTestCaseDao(ScriptTestCaseMapper mapper,
            @Qualifier("batchScriptTestCaseMapper") ScriptTestCaseMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public int deleteByTrackedObjectGroupIds(List<String> trackedObjectGroupIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(trackedObjectGroupIds, getMapperWithCurrentContext(batchMode)::deleteByTrackedObjectGroupIds);
    }
}
