package com.garravan.irt.dao.service;

import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.IrtAuthenticationToken;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.UserShortInfo;
import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.dao.daowrapper.IrtOauthClientDao;
import com.garravan.irt.dao.daowrapper.UserDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Looks up users, and the user of the current request from the security context: the principal
 * when it is an authorized user, else the stored user whose email is the principal's name.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class UserSearchService {

    private final UserDao userDao;
    private final IrtOauthClientDao irtOauthClientDao;

    public AuthorizedUser retrieveCurrentUser() {
        return retrieveCurrentUser(false);
    }

    public AuthorizedUser retrieveCurrentUser(boolean batchMode) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            return null;
        }
        if (authentication.getPrincipal() instanceof AuthorizedUser authorizedUser) {
            return authorizedUser;
        }
        if (authentication instanceof IrtAuthenticationToken token && AccountType.API_KEY.equals(token.getAccountType())) {
            // An API client's token names its client id: it acts as the client's technical user.
            return IrtOauthClient.toAuthorizedUser(irtOauthClientDao.getByClientId(token.getName(), batchMode));
        }
        return userDao.getWithRolesByEmail(authentication.getName(), batchMode);
    }

    public User retrieveCurrentUserWithRoles() {
        AuthorizedUser currentUser = retrieveCurrentUser();
        if (currentUser == null || currentUser.getEmail() == null) {
            return null;
        }
        return getUserWithRolesByEmail(currentUser.getEmail());
    }

    public UserShortInfo retrieveCurrentUserShortInfo() {
        AuthorizedUser currentUser = retrieveCurrentUser();
        return currentUser == null ? null : UserShortInfo.create(currentUser);
    }

    public String retrieveOrganizationId() {
        return retrieveOrganizationId(false);
    }

    public String retrieveOrganizationId(boolean batchMode) {
        AuthorizedUser currentUser = retrieveCurrentUser(batchMode);
        return currentUser == null ? null : currentUser.getOrganizationId();
    }

    public String retrieveCurrentUserName() {
        return retrieveCurrentUserName(false);
    }

    public String retrieveCurrentUserName(boolean batchMode) {
        AuthorizedUser currentUser = retrieveCurrentUser(batchMode);
        return currentUser == null ? null : currentUser.getName();
    }

    public String retrieveCurrentUserEmail() {
        return retrieveCurrentUserEmail(false);
    }

    public String retrieveCurrentUserEmail(boolean batchMode) {
        AuthorizedUser currentUser = retrieveCurrentUser(batchMode);
        return currentUser == null ? null : currentUser.getEmail();
    }

    public String retrieveCurrentUserTechnicalId() {
        return retrieveCurrentUserTechnicalId(false);
    }

    public String retrieveCurrentUserTechnicalId(boolean batchMode) {
        AuthorizedUser currentUser = retrieveCurrentUser(batchMode);
        return currentUser == null ? null : currentUser.getTechnicalId();
    }

    public User getUserWithRolesByEmail(String email) {
        return userDao.getWithRolesByEmail(email, false);
    }

    /**
     * The users of the organization with their roles, the passwords replaced by a stub.
     */
    public List<User> getAllWithStubbedPasswordAndRoles(String organizationId) {
        List<User> users = userDao.getWithRolesByOrganizationId(organizationId, false);
        User.replacePasswordByStub(users);
        return users;
    }
}
