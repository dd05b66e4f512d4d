package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.dao.IrtLicenseMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to irt license data through IrtLicenseMapper.
 */
@Component
@DaoComponent
public class IrtLicenseDao extends AbstractDao<IrtLicenseMapper> {

    public IrtLicenseDao(IrtLicenseMapper mapper,
            @Qualifier("batchIrtLicenseMapper") IrtLicenseMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public IrtLicense selectByOrganizationId(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByOrganizationId(organizationId);
    }

    public List<String> selectLicensedSystemIds(String organizationId, boolean onlyActiveItems, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectLicensedSystemIds(organizationId, onlyActiveItems);
    }
}
