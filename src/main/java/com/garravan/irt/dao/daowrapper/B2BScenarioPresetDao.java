/*
 * Forwards scenario preset reads and writes to a MyBatis mapper picked by the inherited
 * AbstractDao. Listing by organization, insert and update each have a batchMode overload, while
 * the remaining methods use the mapper for the current context. The default flag is handled by two
 * separate calls, one keyed by organization and one by preset id. This class does not combine or
 * order them, so the caller decides their sequence and transaction.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.B2BScenarioPreset;
import com.garravan.irt.dao.B2BScenarioPresetMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class B2BScenarioPresetDao extends AbstractDao<B2BScenarioPresetMapper> {

    /**
     * The qualified parameter receives the batch mapper bean and the unqualified one the default;
     * both go to AbstractDao with the session factory.
     */
    public B2BScenarioPresetDao(B2BScenarioPresetMapper mapper,
                                @Qualifier("batchB2BScenarioPresetMapper") B2BScenarioPresetMapper batchMapper,
                                SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public B2BScenarioPreset getById(String id) {
        return getMapperWithCurrentContext().getById(id);
    }

    public B2BScenarioPreset getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public List<B2BScenarioPreset> getByOrganizationId(String organizationId) {
        return getMapperWithCurrentContext().getByOrganizationId(organizationId);
    }

    /**
     * batchMode is passed to getMapperWithCurrentContext, so a read can use the batch mapper;
     * under a batch executor, queued writes may not be visible to it until a flush.
     */
    public List<B2BScenarioPreset> getByOrganizationId(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByOrganizationId(organizationId);
    }

    public void insert(B2BScenarioPreset preset) {
        getMapperWithCurrentContext().insert(preset);
    }

    public void insert(B2BScenarioPreset preset, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(preset);
    }

    public void update(B2BScenarioPreset preset) {
        getMapperWithCurrentContext().update(preset);
    }

    public void update(B2BScenarioPreset preset, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).update(preset);
    }

    public void deleteById(String id) {
        getMapperWithCurrentContext().deleteById(id);
    }

    /**
     * Takes only an organization id, so the statement is limited to that organization rather than
     * one preset.
     */
    public void clearOrgDefault(String organizationId) {
        getMapperWithCurrentContext().clearOrgDefault(organizationId);
    }

    /**
     * Takes only the preset id, with no organization argument to scope the change.
     */
    public void setOrgDefault(String id) {
        getMapperWithCurrentContext().setOrgDefault(id);
    }

}
