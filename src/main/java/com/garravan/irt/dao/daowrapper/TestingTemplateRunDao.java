package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.dao.TestingTemplateRunMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to testing template run data through TestingTemplateRunMapper.
 */
@Component
@DaoComponent
public class TestingTemplateRunDao extends AbstractDao<TestingTemplateRunMapper> {

    public TestingTemplateRunDao(TestingTemplateRunMapper mapper,
            @Qualifier("batchTestingTemplateRunMapper") TestingTemplateRunMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<String> selectTestingTemplateRunIdsByTestingTemplateIdsAndOrganizationId(List<String> testingTemplateIds, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectTestingTemplateRunIdsByTestingTemplateIdsAndOrganizationId(testingTemplateIds, organizationId);
    }

    public List<MutablePair<String, String>> selectLastRunResultIdsByTestingTemplateIds(List<String> testingTemplateIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(testingTemplateIds, getMapperWithCurrentContext(batchMode)::selectLastRunResultIdsByTestingTemplateIds);
    }

    public List<TestingTemplateRun> searchByCriteria(TestingTemplateRunSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }

    public TestingTemplateRun getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * The latest run of the testing template; null when it never ran.
     */
    public TestingTemplateRun getLastByTestingTemplateIdAndOrganizationId(String testingTemplateId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getLastByTestingTemplateIdAndOrganizationId(testingTemplateId, organizationId);
    }

    public int insert(TestingTemplateRun testingTemplateRun, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(testingTemplateRun);
    }

    public int update(TestingTemplateRun testingTemplateRun, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(testingTemplateRun);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }
}
