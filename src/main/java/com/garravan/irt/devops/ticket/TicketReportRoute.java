package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.jobs.Constants;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Consumes the ticket report queue: each message (organization and ticket ids in its headers)
 * builds one ticket report.
 */
@Slf4j
@Component
public class TicketReportRoute extends RouteBuilder {

    @Override
    public void configure() {
        from(Constants.CoreRoutes.TICKET_REPORT_PREPARING_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.TICKET_REPORT_PREPARING_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.TICKET_REPORT_PREPARING_ROUTE.order)
            .onException(Exception.class)
                .handled(true)
                .log(LoggingLevel.ERROR, log, "Ticket report of ticket ${header.ticketId} couldn't be built: ${exception.message}")
            .end()
            .bean("ticketReportService", "prepareTicketReport");
    }
}
