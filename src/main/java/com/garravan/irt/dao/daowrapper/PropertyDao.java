package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to property data through PropertyMapper.
 */
@Component
@DaoComponent
public class PropertyDao extends AbstractDao<PropertyMapper> {

    public PropertyDao(PropertyMapper mapper,
            @Qualifier("batchPropertyMapper") PropertyMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public Property getByOrganizationIdAndName(String organizationId, String name, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByOrganizationIdAndName(organizationId, name);
    }

    public int deleteByOrganizationIdAndName(String organizationId, String name, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteByOrganizationIdAndName(organizationId, name);
    }

    /**
     * The stored property, or a property holding the default value when none is stored.
     */
    public Property getByOrganizationIdAndName(String organizationId, String name, String defaultValue, boolean batchMode) {
        Property property = getMapperWithCurrentContext(batchMode).getByOrganizationIdAndName(organizationId, name);
        return property != null ? property : new Property(organizationId, name, defaultValue);
    }

    public int insert(Property property, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(property);
    }

    public int update(Property property, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(property);
    }

    public Property getByOrganizationIdAndName(String organizationId, String name) {
        return getMapperWithCurrentContext().getByOrganizationIdAndName(organizationId, name);
    }
}
