package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.User;
import com.garravan.irt.dao.UserMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.LinkedHashMap;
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

    /**
     * The SAP user names mapped to the users of the organization (in each user's additional data),
     * each to the name of its user; a SAP user name mapped to two users keeps the first.
     */
    public Map<String, String> getSapUserNameToIrtUserName(String organizationId, boolean batchMode) {
        Map<String, String> sapUserNameToIrtUserName = new LinkedHashMap<>();
        for (User user : getMapperWithCurrentContext(batchMode).getWithRolesByOrganizationId(organizationId)) {
            for (String sapUserName : user.getDeserializedAdditionalData().getMappedSapUserNames()) {
                sapUserNameToIrtUserName.putIfAbsent(sapUserName, user.getName());
            }
        }
        return sapUserNameToIrtUserName;
    }

    public User getWithRolesByEmail(String email, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getWithRolesByEmail(email);
    }

    public List<User> getWithRolesByOrganizationId(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getWithRolesByOrganizationId(organizationId);
    }
}
