package com.garravan.irt.service.configuration;

import com.garravan.irt.common.dto.criteria.IrtOauthClientSearchCriteria;
import com.garravan.irt.common.facade.IrtOauthClientServiceFacade;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.dao.daowrapper.IrtOauthClientDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * OAuth clients registered in an organization, read through the OAuth client DAO.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IrtOauthClientService implements IrtOauthClientServiceFacade {

    private final IrtOauthClientDao irtOauthClientDao;

    /**
     * All clients of the organization, with their additional data deserialized.
     */
    @Override
    public List<IrtOauthClient> getIrtOauthClients(String organizationId) {
        log.debug("#getIrtOauthClients: organizationId = {}", organizationId);
        List<IrtOauthClient> irtOauthClients = irtOauthClientDao.searchByCriteria(new IrtOauthClientSearchCriteria(organizationId), false);
        irtOauthClients.forEach(IrtOauthClient::deserializeAdditionalData);
        return irtOauthClients;
    }
}
