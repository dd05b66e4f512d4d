package com.garravan.irt.dao.migration.v2208;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.migration.AdditionalDataJson;
import com.garravan.irt.dao.migration.DataMigration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

import org.apache.commons.lang3.StringUtils;
import tools.jackson.databind.node.ObjectNode;

/**
 * The link to a ticket of an external ticket system moves from the additional data of the ticket
 * ("externalTicketLink") to its own field.
 */
@Slf4j
@Service
public class MigrateExternalTicketLinkToTicketModel extends DataMigration {

    private static final String PROPERTY_NAME = "migrateExternalTicketLinkToTicketModel";

    private final TicketDao ticketDao;

    public MigrateExternalTicketLinkToTicketModel(PlatformTransactionManager platformTransactionManager,
            OrganizationDao organizationDao,
            PropertyDao propertyDao,
            @Value("${irt.deployment-type}") String deploymentType,
            TicketDao ticketDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.ticketDao = ticketDao;
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        int updated = 0;
        for (Ticket ticket : ticketDao.searchByCriteria(new TicketSearchCriteria(organizationId), batchMode)) {
            ObjectNode additionalData = AdditionalDataJson.read(ticket.getAdditionalData());
            if (!additionalData.has("externalTicketLink")) {
                continue;
            }
            String externalTicketLink = additionalData.remove("externalTicketLink").asString(null);
            if (StringUtils.isBlank(ticket.getExternalTicketLink())) {
                ticket.setExternalTicketLink(externalTicketLink);
            }
            ticket.setAdditionalData(AdditionalDataJson.write(additionalData));
            ticketDao.update(ticket, batchMode);
            updated++;
        }
        log.info("{}: {} tickets updated", PROPERTY_NAME, updated);
    }
}
