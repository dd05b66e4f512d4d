/*
 * Classifies integration objects by kind, each with a short title such as SA or RD, and groups the
 * kinds by platform. Lookups work on that short title: an exact match in fromShortTitle and a
 * case-insensitive substring match in convertFromPartOfShortTitle. fromValue, which Jackson uses
 * because constants serialize as objects, matches an object node's shortTitle property. The
 * platform groups here match how Platform.identifyPlatformByObjectType maps each kind.
 */
package com.garravan.irt.common.model.enumeration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tools.jackson.databind.JsonNode;

import static org.apache.commons.lang3.StringUtils.containsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.isBlank;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum IntegrationObjectType {

    ICO("ICO"),
    SENDER_AGREEMENT("SA"),
    RECEIVER_AGREEMENT("RA"),
    RECEIVER_DETERMINATION("RD"),
    IFLOW("IFLOW"),
    CHAIN("CHAIN"),
    EVENT_MESH("EM"),
    B2B_SCENARIO("B2B"),
    API_PROXY("API_PROXY");

    private String shortTitle;

    IntegrationObjectType(String shortTitle) {
        this.shortTitle = shortTitle;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    /**
     * True only for IFLOW and CHAIN; EVENT_MESH and B2B_SCENARIO belong to the CPI group below yet
     * return false here.
     */
    public boolean isCpiIFlowRelated() {
        return Arrays.asList(IFLOW, CHAIN).contains(this);
    }

    /**
     * A blank input returns null, while input that matches nothing returns an empty list. Matches
     * keep declaration order: a gives SENDER_AGREEMENT, RECEIVER_AGREEMENT, CHAIN and API_PROXY.
     */
    public static List<IntegrationObjectType> convertFromPartOfShortTitle(String partOfShortTitle) {
        if (isBlank(partOfShortTitle)) {
            return null;
        }
        List<IntegrationObjectType> enumElements = new ArrayList<>();
        for (IntegrationObjectType integrationObjectType : values()) {
            if (containsIgnoreCase(integrationObjectType.shortTitle, partOfShortTitle)) {
                enumElements.add(integrationObjectType);
            }
        }
        return enumElements;
    }

    /**
     * The match is exact and case-sensitive, so sa or null finds nothing and throws
     * IllegalArgumentException.
     */
    public static IntegrationObjectType fromShortTitle(String shortTitle) {
        for (IntegrationObjectType integrationObjectType : values()) {
            if (integrationObjectType.getShortTitle().equals(shortTitle)) {
                return integrationObjectType;
            }
        }
        throw new IllegalArgumentException("IntegrationObjectType with short name '" + shortTitle + "' doesn't exist!");
    }

    /**
     * Text nodes match the constant name and object nodes match shortTitle; other node types, or
     * no match, yield null.
     */
    @JsonCreator
    public static IntegrationObjectType fromValue(final JsonNode jsonNode) {
        for (IntegrationObjectType type : values()) {
            switch (jsonNode.getNodeType()) {
                case STRING:
                    if (type.name().equals(jsonNode.asString())) {
                        return type;
                    }
                    break;
                case OBJECT:
                    if (type.shortTitle.equals(jsonNode.get("shortTitle").asString())) {
                        return type;
                    }
                    break;
            }

        }
        return null;
    }

    /**
     * Each group method builds a new list on every call. Arrays.asList lists are fixed-size, and
     * the singleton list cannot be changed.
     */
    public static List<IntegrationObjectType> getProIntegrationObjectTypes() {
        return Arrays.asList(
            ICO,
            SENDER_AGREEMENT,
            RECEIVER_AGREEMENT,
            RECEIVER_DETERMINATION
        );
    }

    public static List<IntegrationObjectType> getCpiIntegrationObjectTypes() {
        return Arrays.asList(
            IFLOW,
            CHAIN,
            EVENT_MESH,
            B2B_SCENARIO
        );
    }

    public static List<IntegrationObjectType> getApiManagementIntegrationObjectTypes() {
        return Collections.singletonList(
            API_PROXY
        );
    }

}
