package com.garravan.irt.common.jobs;

/**
 * Camel endpoints of the core background routes.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * A core route: the endpoint it consumes from, its route id and its startup order.
     */
    public enum CoreRoutes {
        CTT_SYNCHRONIZATION_FILTERING_ROUTE("direct:ctt/synchronizationFiltering", "cttSynchronizationFilteringRoute", 101),
        CTT_JOIN_SYNCHRONIZATION_ROUTE("direct:ctt/joinSynchronization", "cttJoinSynchronizationRoute", 102),
        CTT_SYNCHRONIZATION_ROUTE("direct:ctt/synchronization", "cttSynchronizationRoute", 103),
        SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE("direct:testing/sendRegressionMessageForTestRuns", "sendRegressionMessageForTestRunsRoute", 104),
        TICKET_REPORT_PREPARING_ROUTE("seda:ticket/reportPreparing?purgeWhenStopping=true", "ticketReportPreparingRoute", 105);

        public final String sourceChannel;
        public final String routeId;
        public final int order;

        CoreRoutes(String sourceChannel, String routeId, int order) {
            this.sourceChannel = sourceChannel;
            this.routeId = routeId;
            this.order = order;
        }
    }
}
