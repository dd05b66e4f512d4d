package com.garravan.irt.shared.auth;

import com.garravan.irt.common.model.User;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.service.LicenseService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Loads local user accounts by email for the form logon: the stored BCrypt hash is the password,
 * each user role becomes a ROLE_ authority, and an inactive account is disabled. A user whose
 * organization's stored licence has expired is refused (LicenseExpiredException).
 */
public class GarravanUserDetailsService implements UserDetailsService {

    private final UserSearchService userSearchService;
    private LicenseService licenseService;

    public GarravanUserDetailsService(UserSearchService userSearchService) {
        this.userSearchService = userSearchService;
    }

    @Autowired
    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Override
    public UserDetails loadUserByUsername(String email) {
        User user = userSearchService.getUserWithRolesByEmail(email);
        if (user == null) {
            throw new UsernameNotFoundException("Unknown user");
        }
        licenseService.validateLicenseEndDate(user.getOrganizationId());
        List<GrantedAuthority> authorities = user.getUserRoles() == null ? List.of() : user.getUserRoles().stream()
            .map(roleName -> (GrantedAuthority) new SimpleGrantedAuthority("ROLE_" + roleName))
            .toList();
        return new com.garravan.irt.common.model.auth.User(
            user.getEmail(),
            user.getPassword(),
            user.isActive(),
            authorities,
            user.getOrganizationId()
        );
    }
}
