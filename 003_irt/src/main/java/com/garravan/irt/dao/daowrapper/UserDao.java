package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.User;
import com.garravan.irt.dao.UserMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Access to user data through UserMapper.
 */
@Component
@DaoComponent
public class UserDao extends AbstractDao<UserMapper> {

    public UserDao(UserMapper mapper,
            @Qualifier("batchUserMapper") UserMapper batchMapper,
            SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<User> getByOrganizationIdAndEmails(String organizationId, List<String> emails, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByOrganizationIdAndEmails(organizationId, emails);
    }

    public Map<String, String> getSapUserNameToIrtUserName(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getSapUserNameToIrtUserName(organizationId);
    }

    public User getWithRolesByEmail(String email, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getWithRolesByEmail(email);
    }

    public List<User> getWithRolesByOrganizationId(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getWithRolesByOrganizationId(organizationId);
    }
}
