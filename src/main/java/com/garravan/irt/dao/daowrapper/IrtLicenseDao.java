package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.common.model.license.IrtLicenseItem;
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

    public void insert(IrtLicense irtLicense, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(irtLicense);
    }

    public void update(IrtLicense irtLicense, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).update(irtLicense);
    }

    public void deleteById(String id, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).deleteById(id);
    }

    public List<IrtLicenseItem> selectItemsByLicenseId(String licenseId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectItemsByLicenseId(licenseId);
    }

    /**
     * Replaces the item of the licence for the same tracked object, if any.
     */
    public void saveItem(IrtLicenseItem irtLicenseItem, boolean batchMode) {
        IrtLicenseMapper mapper = getMapperWithCurrentContext(batchMode);
        mapper.deleteItem(irtLicenseItem.getLicenseId(), irtLicenseItem.getTrackedObjectId());
        mapper.insertItem(irtLicenseItem);
    }
}
