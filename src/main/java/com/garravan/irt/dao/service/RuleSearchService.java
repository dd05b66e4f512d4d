package com.garravan.irt.dao.service;

import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.dao.daowrapper.ExternalIntegrationDao;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Completes alert rules with related data.
 */
@Service
@RequiredArgsConstructor
public class RuleSearchService {

    private final ExternalIntegrationDao externalIntegrationDao;

    /**
     * Loads the external integrations the rule notifies; their credentials only when asked for.
     */
    public void initExternalIntegrations(Rule rule, boolean withCredentials, boolean batchMode) {
        rule.setExternalIntegrations(externalIntegrationDao.getByRuleId(rule.getId(), withCredentials, batchMode));
    }
}
