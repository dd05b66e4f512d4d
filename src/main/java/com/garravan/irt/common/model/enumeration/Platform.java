/*
 * Names the integration platforms and answers which of them take part in each feature, building
 * each feature list fresh on every call. identifyPlatformByObjectType maps every
 * IntegrationObjectType to a platform, while the is-methods each test for a single constant.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum Platform {

    CPI,
    PRO,
    API_MANAGEMENT,
    API_HUB;

    /**
     * Case-insensitive substring match on constant names: api gives API_MANAGEMENT and API_HUB, an
     * empty string gives all four, and null throws NullPointerException.
     */
    public static List<Platform> filterPlatformsByPartialName(String partOfPlatform) {
        return Arrays.stream(Platform.values())
                .filter(platform -> platform.name().toLowerCase().contains(partOfPlatform.toLowerCase()))
                .collect(Collectors.toList());

    }

    /**
     * The switch expression must cover every IntegrationObjectType, so a new object type stops
     * compilation until it gets a case here. API_HUB is never returned.
     */
    public static Platform identifyPlatformByObjectType(IntegrationObjectType integrationObjectType) {
        return switch (integrationObjectType) {
            case ICO, SENDER_AGREEMENT, RECEIVER_AGREEMENT, RECEIVER_DETERMINATION -> Platform.PRO;
            case IFLOW, CHAIN, EVENT_MESH, B2B_SCENARIO-> Platform.CPI;
            case API_PROXY -> Platform.API_MANAGEMENT;
        };
    }

    public static List<Platform> getAvailablePlatformsForCreatingAndTestingIntegrationObjects() {
        return Arrays.asList(
            PRO,
            CPI,
            API_MANAGEMENT
        );
    }

    public static List<Platform> getAvailablePlatformsForTicketProcessing() {
        return Arrays.asList(
            PRO,
            CPI,
            API_MANAGEMENT
        );
    }

    /**
     * The polling lists cover PRO and CPI only, leaving out both API platforms.
     */
    public static List<Platform> getAvailablePlatformsForWsPolling() {
        return Arrays.asList(
            PRO,
            CPI
        );
    }

    public static List<Platform> getAvailablePlatformsForMonitoredMessagesPolling() {
        return Arrays.asList(
            PRO,
            CPI
        );
    }

    /**
     * The only feature list that includes API_HUB.
     */
    public static List<Platform> getAvailablePlatformsForCttSynchronization() {
        return Arrays.asList(
                PRO,
                CPI,
                API_MANAGEMENT,
                API_HUB
        );
    }

    public static List<Platform> getAvailablePlatformsForLandscape() {
        return Arrays.asList(
            PRO,
            CPI,
            API_MANAGEMENT);
    }

    /**
     * Unlike the plain landscape list, this one leaves out PRO.
     */
    public static List<Platform> getAvailablePlatformsForCompositeLandscape() {
        return Arrays.asList(
            CPI,
            API_MANAGEMENT);
    }

    public static List<Platform> getAvailablePlatformsForSupportTool() {
        return Arrays.asList(
            PRO,
            CPI,
            API_MANAGEMENT);
    }

    /**
     * True only for PRO.
     */
    public boolean isPi() {
        return Platform.PRO == this;
    }

    public boolean isCpi() {
        return Platform.CPI == this;
    }

    public boolean isApiMgmt() {
        return Platform.API_MANAGEMENT == this;
    }

    public boolean isApiHub() {
        return Platform.API_HUB == this;
    }
}
