package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.IrtOauthClient;

import java.util.List;

/**
 * OAuth clients registered in an organization.
 */
public interface IrtOauthClientServiceFacade {

    List<IrtOauthClient> getIrtOauthClients(String organizationId);
}
