package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.partner_directory.Partner;

import java.util.List;

/**
 * The Partner Directory of the public API (/api/v1/Partners).
 */
public class PartnerDirectoryClient extends AbstractCpiClient {

    public PartnerDirectoryClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<Partner> retrievePartners(RequestContext requestContext) {
        return readODataResults(executeGet(requestContext, API + "/Partners"), node -> Partner.builder().pid(text(node, "Pid")).build());
    }
}
