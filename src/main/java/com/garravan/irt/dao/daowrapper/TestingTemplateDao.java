package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.filter.TestSuiteFilter;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.dao.TestingTemplateMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to testing template data through TestingTemplateMapper.
 */
@Component
@DaoComponent
public class TestingTemplateDao extends AbstractDao<TestingTemplateMapper> {

    public TestingTemplateDao(TestingTemplateMapper mapper,
            @Qualifier("batchTestingTemplateMapper") TestingTemplateMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<TestingTemplate> searchByCriteria(TestingTemplateSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public TestingTemplate getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public int insert(TestingTemplate testingTemplate) {
        return getMapperWithCurrentContext().insert(testingTemplate);
    }

    public int update(TestingTemplate testingTemplate) {
        return getMapperWithCurrentContext().update(testingTemplate);
    }

    public List<TestingTemplate> selectByFilter(TestSuiteFilter filter) {
        return getMapperWithCurrentContext().selectByFilter(filter);
    }

    public int getCountByFilter(TestSuiteFilter filter) {
        return getMapperWithCurrentContext().getCountByFilter(filter);
    }
}
